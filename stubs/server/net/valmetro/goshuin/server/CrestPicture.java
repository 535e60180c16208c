// Stand-in for the crest image host crest-assets.example that the family-crest omamori draws from
// (/images/kamon/{kamonId}.png): a plain drawn crest for each crest of the kamon table.
package net.valmetro.goshuin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class CrestPicture {

    static void routes(HttpServer server) {
        server.createContext("/images/kamon/", CrestPicture::image);
    }

    static void image(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/images/kamon/".length());
            if (StubServer.row("SELECT kamon_id FROM kamon WHERE CAST(kamon_id AS VARCHAR) || '.png' = ?", name) == null) {
                StubServer.send(ex, 404, "text/plain", new byte[0], 0, -1);
                return;
            }
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.BLACK);
            g.fillOval(4, 4, 56, 56);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            StubServer.send(ex, 200, "image/png", png.toByteArray(), 0, -1);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }
}
