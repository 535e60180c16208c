-- Stand-in for the app's web server: the seed of its store. Ids follow the order of the inserts.

-- users: hashed_password is StringUtil.encryptionPassword(plain), SHA-256 as lowercase hex
--   1 taro@example.com / sanpai-taro
--   2 hanako@example.com / goshuin-hanako
--   3 0a1b2c3d-4e5f@users.example / the app's default password (an account as the app registers it)
INSERT INTO users (email, hashed_password, nickname, age, sex, job, prefecture, email_valid_flg,
        question1, answer1, question2, answer2, question3, answer3) VALUES
    ('taro@example.com', 'a36c70de8d28a32a0e25146b67adfe08e260878e84ccbe44e6fab598193a2944', '参拝太郎',
        '30', '0', '01', '13', '1', '1', 'たま', '2', 'さくら', '3', 'みかん'),
    ('hanako@example.com', '1168ac73824b0db07d9eb5b4dcd97a975c238377aefc177630f2605b403e1c37', '御朱印花子',
        '20', '1', '03', '26', '0', '2', 'もみじ', '1', 'ぽち', '4', 'いちご'),
    ('0a1b2c3d-4e5f@users.example', 'f77fe8e1e53c657cad3b325d7357b403c5398024f26b6330d1e09ce1593f04af', '新規さん',
        '40', '0', '99', '27', '0', '3', 'うめ', '3', 'ねこ', '2', 'ぶどう');

-- shrines (1) and temples (2): ids 1-12
INSERT INTO jinja_bukkaku (jb_kind, jb_name, jb_name_kana, prefecture, post_code, address, gods, denomination,
        latitude, longitude, old_country_name, old_area_name, updated_date) VALUES
    (1, '北海道神宮', 'ほっかいどうじんぐう', 1, '0648505', '札幌市中央区宮ケ丘474', '大国魂神、大那牟遅神、少彦名神、明治天皇', '',
        43.0543, 141.3077, '蝦夷', '北海道', TIMESTAMP '2024-01-10 10:00:00'),
    (1, '明治神宮', 'めいじじんぐう', 13, '1518557', '渋谷区代々木神園町1-1', '明治天皇、昭憲皇太后', '',
        35.6764, 139.6993, '武蔵', '東海道', TIMESTAMP '2024-01-11 10:00:00'),
    (2, '浅草寺', 'せんそうじ', 13, '1110032', '台東区浅草2-3-1', '聖観世音菩薩', '聖観音宗',
        35.7148, 139.7967, '武蔵', '東海道', TIMESTAMP '2024-01-12 10:00:00'),
    (1, '鶴岡八幡宮', 'つるがおかはちまんぐう', 14, '2488588', '鎌倉市雪ノ下2-1-31', '応神天皇、比売神、神功皇后', '',
        35.3259, 139.5565, '相模', '東海道', TIMESTAMP '2024-01-13 10:00:00'),
    (2, '建長寺', 'けんちょうじ', 14, '2478525', '鎌倉市山ノ内8', '地蔵菩薩', '臨済宗建長寺派',
        35.3363, 139.5531, '相模', '東海道', TIMESTAMP '2024-01-14 10:00:00'),
    (2, '善光寺', 'ぜんこうじ', 20, '3800851', '長野市大字長野元善町491', '一光三尊阿弥陀如来', '無宗派',
        36.6617, 138.1876, '信濃', '東山道', TIMESTAMP '2024-01-15 10:00:00'),
    (1, '伏見稲荷大社', 'ふしみいなりたいしゃ', 26, '6120882', '京都市伏見区深草薮之内町68', '宇迦之御魂大神', '',
        34.9671, 135.7727, '山城', '畿内', TIMESTAMP '2024-01-16 10:00:00'),
    (2, '清水寺', 'きよみずでら', 26, '6050862', '京都市東山区清水1-294', '十一面千手観世音菩薩', '北法相宗',
        34.9949, 135.7850, '山城', '畿内', TIMESTAMP '2024-01-17 10:00:00'),
    (1, '住吉大社', 'すみよしたいしゃ', 27, '5580045', '大阪市住吉区住吉2-9-89', '底筒男命、中筒男命、表筒男命、神功皇后', '',
        34.6126, 135.4934, '摂津', '畿内', TIMESTAMP '2024-01-18 10:00:00'),
    (2, '四天王寺', 'してんのうじ', 27, '5430051', '大阪市天王寺区四天王寺1-11-18', '救世観世音菩薩', '和宗',
        34.6537, 135.5164, '摂津', '畿内', TIMESTAMP '2024-01-19 10:00:00'),
    (1, '春日大社', 'かすがたいしゃ', 29, '6308212', '奈良市春日野町160', '武甕槌命、経津主命、天児屋根命、比売神', '',
        34.6813, 135.8483, '大和', '畿内', TIMESTAMP '2024-01-20 10:00:00'),
    (2, '東大寺', 'とうだいじ', 29, '6308587', '奈良市雑司町406-1', '盧舎那仏', '華厳宗',
        34.6890, 135.8398, '大和', '畿内', TIMESTAMP '2024-01-21 10:00:00');

INSERT INTO category (category_id, category_name, comment) VALUES
    (1, '縁結び', '良縁を願う神社とお寺'),
    (2, '商売繁盛', '商いの神様'),
    (3, '世界遺産', '世界遺産に含まれる神社とお寺');

INSERT INTO jb_category (jb_id, category_id) VALUES
    (2, 1), (4, 1), (7, 2), (9, 2), (8, 3), (11, 3), (12, 3);

-- detail views, for the access rankings
INSERT INTO jb_access (jb_id, accessed_date) VALUES
    (2, CURRENT_TIMESTAMP), (2, CURRENT_TIMESTAMP), (7, CURRENT_TIMESTAMP),
    (3, DATEADD('DAY', -1, CURRENT_TIMESTAMP)), (8, DATEADD('DAY', -10, CURRENT_TIMESTAMP));

-- goshuin: ids 1-6 (5 is private, 6 is linked to no shrine/temple)
INSERT INTO autograph (user_id, jb_id, autograph_date, comment, private_flg, access_count, created_date) VALUES
    (1, 2, TIMESTAMP '2024-01-03 00:00:00', '初詣でいただきました。', '0', 3, TIMESTAMP '2024-01-03 15:00:00'),
    (1, 3, TIMESTAMP '2024-01-03 00:00:00', '雷門から。', '0', 1, TIMESTAMP '2024-01-03 16:00:00'),
    (1, 11, TIMESTAMP '2024-04-20 00:00:00', '藤の季節でした。', '0', 0, TIMESTAMP '2024-04-21 09:00:00'),
    (2, 7, TIMESTAMP '2024-03-10 00:00:00', 'お山めぐりの後で。', '0', 5, TIMESTAMP '2024-03-10 18:00:00'),
    (2, 8, TIMESTAMP '2024-03-10 00:00:00', '自分用の記録。', '1', 0, TIMESTAMP '2024-03-10 19:00:00'),
    (1, 0, TIMESTAMP '2024-06-01 00:00:00', '旅先の小さなお社で。', '0', 0, TIMESTAMP '2024-06-01 20:00:00');

INSERT INTO autograph_comment (autograph_id, user_id, comment, created_date) VALUES
    (1, 2, 'きれいな御朱印ですね。', TIMESTAMP '2024-01-04 08:00:00');

INSERT INTO autograph_book (user_id, autograph_book_date, memo) VALUES
    (1, TIMESTAMP '2024-01-03 00:00:00', '一冊目');

-- visit records: ids 1-4 (4 is a planned visit)
INSERT INTO worship_card (user_id, jb_id, worship_date, eval, comment, plan_flg, access_count, created_date) VALUES
    (1, 2, TIMESTAMP '2024-01-03 10:30:00', 5, '参道の森が静かでした。', '0', 2, TIMESTAMP '2024-01-03 15:05:00'),
    (2, 7, TIMESTAMP '2024-03-10 09:00:00', 4, '千本鳥居を抜けて山頂まで。', '0', 4, TIMESTAMP '2024-03-10 18:05:00'),
    (2, 12, TIMESTAMP '2024-05-05 11:00:00', 5, '大仏殿の大きさに驚きました。', '0', 1, TIMESTAMP '2024-05-05 20:00:00'),
    (1, 6, TIMESTAMP '2025-08-15 00:00:00', 0, '夏に参拝予定。', '1', 0, TIMESTAMP '2024-06-02 21:00:00');

INSERT INTO worship_like (user_id, worship_id) VALUES (2, 1), (1, 2);

INSERT INTO worship_comment (worship_id, user_id, comment, created_date) VALUES
    (1, 2, '素敵な一日ですね。', TIMESTAMP '2024-01-04 08:10:00');

INSERT INTO favorite (user_id, jb_id) VALUES (1, 7), (1, 12);

INSERT INTO article (jb_id, from_date) VALUES
    (4, TIMESTAMP '2024-02-01 00:00:00'), (8, TIMESTAMP '2024-03-01 00:00:00');

INSERT INTO kamon (kamon_id, kamon_name, genre, famous) VALUES
    (1, '五三桐', 1, '豊臣氏'),
    (2, '丸に違い鷹の羽', 2, '浅野氏'),
    (3, '左三つ巴', 7, '小早川氏'),
    (4, '丸に十字', 6, '島津氏');

-- the user whose nickname and password the my-page job changes (jiro@example.com / sanpai-jiro)
INSERT INTO users (email, hashed_password, nickname, age, sex, job, prefecture, email_valid_flg,
        question1, answer1, question2, answer2, question3, answer3) VALUES
    ('jiro@example.com', '13c17c903c7d19f053b9f8419f55743781fafc2dd2fb4c422ac5814d9a00110b', '参拝次郎',
        '50', '0', '02', '14', '0', '4', 'かもめ', '5', 'おおさか', '1', 'だいく');
-- one house ad for the goshuin grids
INSERT INTO autograph_ad (url, image_url) VALUES
    ('https://localhost/', 'https://localhost/autographImages/ad_goshuin.png');
-- crest pictures (64 px PNG drawings standing in for the catalog's)
UPDATE kamon SET image = X'89504E470D0A1A0A0000000D494844520000004000000040010000000082124C73000000CC49444154785E75D2C10D83300C05D08F38E4C8081925A341D5C5D24D32428E394471FD5DD3A20211B29E5094E06F20BE70445B1CC06AA840306460366C008881507513A4F3655454DD5916851669B32227914E6C7A9A4C8A076FDA14339105231065255A949AD01787567B1C7D414DB9C57928564370C801456EF0BCC0EB0EAF13CE7BAE0EFCBFF480F3A7FEDA49DEA0771A3D84B643D3F80625161D311199F1128C97810F43F4E4ABCE4207030E440AC734903A9242306DAC36DCC950F67137207EFE84CCEB88B13A6CBD0117885E0E2BCCA24E0000000049454E44AE426082' WHERE kamon_id = 1;
UPDATE kamon SET image = X'89504E470D0A1A0A0000000D494844520000004000000040010000000082124C730000013149444154785E4D91C14D04310C457F14895C10B97240A4050A5891562881021033680BA0045AC956424AC8314821E6DB9395C861F434E3B1BF5F20EBE03FF4B800D80C1A100C0AE00D76000A13A1B10832F465223456D648E043BA27942C321476761347F8D0493BC17F89FC14C10C2C6E75C3BCD1DF5F33C62D0795A78CFEE0587B9FD01F75E229A2656C13EF846DCF83FF124AEA4E146A6C9E5099A30683EE4B34188E01CF840964035BF08C8BEE230714B7A072FEC5202C287E7DDAAF35EA6035D43E1C81FDE8DC5D49470C5F8FE93534CDC3A8B16B42864FC33267E489C9759ED5E45BE4CA2AF3942881930A771F779C5D696306A6692F1BD57D522F8D89FB16F92DAA57ADAA5E153E0DD232DF546F2074EDA3D73441755954A9D3E58FCB7506F57ADD1D4806B6BBC1D43B54B0F3076E5E518573591B480000000049454E44AE426082' WHERE kamon_id = 2;
UPDATE kamon SET image = X'89504E470D0A1A0A0000000D494844520000004000000040010000000082124C73000000F949444154785E75D2C16DC4201005D06FF9C0D125500AA5419443DA623B612B0847A42026FFCF6229529239AC9E3066963F86EDC24F8C6B03C88E0E0447054E4701202C84CE4DB0A9C54874EE6C17C11F1B275193D9140A4FB3837853A742F0B06CD5B0828D682D0B3CA027CCCB9A43EB279F6ECC0B3D593D6D11592B2B38D8D6A1FE018D7FFADA986943F5FE071EFFE1F10B7AF465F6E9A8C60BE89C92161C4873234E6435BDB11087D0F35E21B499487A5DD74925AF83171CF169F631A342608D1B4C83F9B01894A27BE110AAE21514AF025F8EB89357160C061A88358D69A97B320DF1283E4A0DF770B47BDC0388AF2FA1AA9DB0F286D7375DA87119ECE24D150000000049454E44AE426082' WHERE kamon_id = 3;
UPDATE kamon SET image = X'89504E470D0A1A0A0000000D494844520000004000000040010000000082124C73000000CE49444154785E75D2CD0D83300C05E08738E4C8081925A341D5C5D24D32428E3944719F8D6951A111B23EA1909F67203E70465B1CC06AA840306460366C001403A17212A4EBCB4854CE2C0BC1226D267212E98A8DABC9443C74A78D98A545C98211146575D484BE3858ED71F405352906B11A82434E28F207CF1BBC3A6F8374C5EB82F39CCB3ABFB8EE7E77D4EF750CBC20AB227A08ED00D3F804B547A79884236BBC0A8D57031F86E8C957F6828D8136448AB669207524D1264E9B566BEE642847BB1B10F73F21F33BC3581D36DE3EDB60EA2EE396A20000000049454E44AE426082' WHERE kamon_id = 4;
-- videos 1-4 (2 and 4 are private; the server makes their files when the store loads), a like of taro's public video
INSERT INTO video (user_id, jb_id, video_date, comment, private_flg, video, key_image, created_date) VALUES
    (2, 7, TIMESTAMP '2024-03-10 10:00:00', '千本鳥居を歩きました。', '0', 'inari.mp4', 'inari.jpg', TIMESTAMP '2024-03-10 18:10:00'),
    (2, 8, TIMESTAMP '2024-03-10 00:00:00', '舞台からの眺め。', '1', 'kiyomizu.mp4', 'kiyomizu.jpg', TIMESTAMP '2024-03-10 19:10:00'),
    (1, 2, TIMESTAMP '2024-01-03 11:00:00', '初詣の様子。', '0', 'meiji.mp4', 'meiji.jpg', TIMESTAMP '2024-01-03 15:10:00'),
    (1, 6, TIMESTAMP '2024-06-02 00:00:00', '下見の記録。', '1', 'zenkoji.mp4', 'zenkoji.jpg', TIMESTAMP '2024-06-02 21:10:00');

INSERT INTO video_like (user_id, video_id) VALUES (2, 3);
