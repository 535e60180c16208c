/*
 * Shows a paged ranking of users in four tabs, one each for visit, like, autograph and video
 * counts. Each page of JSON is fetched from the server on a background thread, and the active
 * tab's list is rebuilt on the main thread. Tab changes, the next and previous buttons, the
 * page-picker dialog and onResume each set the shared fields page and rankingKind, show a progress
 * dialog and start a thread that executes run(). run() stores the body from doGet in response and
 * posts to handler, which parses it with parseJSON (this also sets rowCounts), fills the matching
 * LinearLayout, enables the paging buttons and dismisses the dialog. Tapping a row replaces the
 * fragment container with a per-user fragment chosen by ranking kind.
 */
package net.valmetro.goshuin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so every request can be started as new Thread(this); page and rankingKind
 * are read by doGet on that worker thread, while response is written there and read back on the
 * main thread by handler.
 */
public class UserRankingFragment extends TemplateFragment implements Runnable {
	private OnFragmentInteractionListener mListener;
	/**
	 * Current page as a one-based decimal string; the paging handlers parse it, adjust it and
	 * format it back, e.g. "3" becomes "4" on next.
	 */
	String page = "1";
	/**
	 * Total row count reported by the server in the last parsed response; the page-picker dialog
	 * derives the number of 100-row pages from it.
	 */
	int rowCounts = 0;
	/**
	 * Ranking kind "1" to "4", matching tabs 0 to 3; it is sent to the server and also selects
	 * which tab layout the handler fills.
	 */
	String rankingKind = "1";
	/**
	 * Replaced by a new dialog on every request; whether it is showing serves as the busy flag
	 * checked by the tab listener.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Raw body written by the worker thread just before it posts to handler; null when doGet
	 * failed.
	 */
	String response;
	/**
	 * Last parsed page; row click listeners index into it at click time, so they always see the
	 * most recently loaded page.
	 */
	List<Map<String,Object>> rankingList;
	

	
	// Constructor
	public UserRankingFragment() {
		// Required empty public constructor
	}
	
    /**
     * Launch arguments are applied first and saved state afterwards, so after recreation the
     * restored tab and page take precedence over the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(getArguments() != null) {
        	if(getArguments().containsKey("rankingKind")) {
        		rankingKind = getArguments().getString("rankingKind");
        	}
        }
        
        
        if(savedInstanceState != null) {
        	if(savedInstanceState.containsKey("rankingKind")) {
	            rankingKind = savedInstanceState.getString("rankingKind");
	            // page is restored only inside the rankingKind check; onSaveInstanceState always
	            // writes both keys together, so they are present or absent as a pair.
	            page = savedInstanceState.getString("page");
        	}
        }
        
    }
    
	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Both values must be saved, or a recreated fragment would reload page 1 of the default
		// ranking.
		outState.putString("rankingKind", rankingKind);
		outState.putString("page", page);
		super.onSaveInstanceState(outState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
		View view = inflater.inflate(R.layout.user_ranking, container, false);

		// View作成
		TabHost tabHost = (TabHost)view.findViewById(R.id.tabHost);
		// setup() must precede addTab for a TabHost found through findViewById rather than hosted
		// by a TabActivity.
		tabHost.setup();
		// The order in which tabs are added fixes the indexes that the change listener and
		// onResume map to rankingKind "1" to "4".
		tabHost.addTab(tabHost.newTabSpec("Tab1").setIndicator("参拝数").setContent(R.id.userTab));
		tabHost.addTab(tabHost.newTabSpec("Tab2").setIndicator("いいね数").setContent(R.id.likeTab));
		tabHost.addTab(tabHost.newTabSpec("Tab3").setIndicator("御朱印数").setContent(R.id.autographTab));
		tabHost.addTab(tabHost.newTabSpec("Tab4").setIndicator("動画数").setContent(R.id.videoTab));

		// The change listener is attached only after this call, so selecting tab 0 here starts no
		// request; the first fetch comes from onResume.
		tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(
        		new TabHost.OnTabChangeListener() {
        			public void onTabChanged(String tabId) {
        				
        				// 通信中ならリターン（同時に呼ばないように）
        				if(progressDialog != null && progressDialog.isShowing()) {
        					// While a request is running, the tab change starts no new fetch and
        					// leaves rankingKind and page untouched.
        					return;
        				
        				} else {
		        			// Index 0 maps to "1", 1 to "2" and 2 to "3"; any other index falls
		        			// through to "4".
		        			int activeTab = tabHost.getCurrentTab();
		        			if(activeTab == 0) {
		        				rankingKind = "1";
		        			} else if(activeTab == 1) {
		        				rankingKind = "2";
		        			} else if(activeTab == 2) {
		        				rankingKind = "3";
		        			} else {
		        				rankingKind = "4";
		        			}
		        			
		        			// Paging restarts at 1 whenever the ranking kind changes.
		        			page = "1";
		
		        	        progressDialog = new ProgressDialog(getActivity());
		        	        progressDialog.setTitle("通信中");
		        	        progressDialog.setMessage("データ取得中・・・");
		        	        progressDialog.setIndeterminate(false);
		        	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        	        // The back key can close the dialog but a touch outside cannot;
		        	        // closing it does not stop the worker thread, and handler still
		        	        // applies the result.
		        	        progressDialog.setCancelable(true);
		        	        progressDialog.setCanceledOnTouchOutside(false);
		        	        progressDialog.show();
						
        				
		        	        // 別スレッド要求
		        	        Thread thread = new Thread(UserRankingFragment.this);
		                    thread.start();
        				}
        			}
        		});
        

        
        
        // 次へ検索ボタンイベントリスナ
        Button nextButton = (Button)view.findViewById(R.id.nextButton);
        View.OnClickListener nextSearchListener = new View.OnClickListener() {
        	public void onClick(View v) {
        		// Advances the page before fetching; the handler enables this button only after a
        		// full page of 100 rows.
        		page = Integer.toString(Integer.parseInt(page) + 1);

    	        progressDialog = new ProgressDialog(getActivity());
    	        progressDialog.setTitle("通信中");
    	        progressDialog.setMessage("データ取得中・・・");
    	        progressDialog.setIndeterminate(false);
    	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	        progressDialog.setCancelable(true);
    	        progressDialog.setCanceledOnTouchOutside(false);
    	        progressDialog.show();
    	        
    	        
    	        
    	        // Kind "1" scrolls the visit tab back to the top, and every other kind resets
    	        // likeScrollView.
    	        if(rankingKind.equals("1")) {
    	        	ScrollView userScrollView = (ScrollView)getView().findViewById(R.id.userScrollView);
        			userScrollView.scrollTo(0, 0);
        	        
    	        } else {
    	        	ScrollView likeScrollView = (ScrollView)getView().findViewById(R.id.likeScrollView);
        			likeScrollView.scrollTo(0, 0);
        	        
    	        }

    	        // 別スレッド要求
    	        Thread thread = new Thread(UserRankingFragment.this);
                  thread.start();


        		
        	}
        	
        };
        nextButton.setOnClickListener(nextSearchListener);
        

        // 前へ検索ボタンイベントリスナ
        Button previousButton = (Button)view.findViewById(R.id.previousButton);
        View.OnClickListener previousSearchListener = new View.OnClickListener() {
        	public void onClick(View v) {
        		// Steps back one page; the handler disables this button on page "1", so this path
        		// does not take page below 1.
        		page = Integer.toString(Integer.parseInt(page) - 1);

    	        progressDialog = new ProgressDialog(getActivity());
    	        progressDialog.setTitle("通信中");
    	        progressDialog.setMessage("データ取得中・・・");
    	        progressDialog.setIndeterminate(false);
    	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	        progressDialog.setCancelable(true);
    	        progressDialog.setCanceledOnTouchOutside(false);
    	        progressDialog.show();
    	        
    	        

    	        if(rankingKind.equals("1")) {
    	        	ScrollView userScrollView = (ScrollView)getView().findViewById(R.id.userScrollView);
        			userScrollView.scrollTo(0, 0);
        	        
    	        } else {
    	        	ScrollView likeScrollView = (ScrollView)getView().findViewById(R.id.likeScrollView);
        			likeScrollView.scrollTo(0, 0);
        	        
    	        }

    	        // 別スレッド要求
    	        Thread thread = new Thread(UserRankingFragment.this);
                  thread.start();

        		
        	}
        };
        previousButton.setOnClickListener(previousSearchListener);

        
        
        // ページングボタンイベントリスナ
        Button pagingButton = (Button)view.findViewById(R.id.pagingButton);
        View.OnClickListener pagingListener = new View.OnClickListener() {
        	public void onClick(View v) {
    	        // 中間ページ表示用
    	        ArrayList<String> pageListArray = new ArrayList<String>();
    	        // Builds one entry per 100-row page. For rowCounts 250 the bound is 250/100+1 = 3,
    	        // giving three pages; for 200 the loop also stops once 200 == count*100, giving
    	        // two; for 0 it stops at once, leaving the list empty.
    	        int count = 0;
    	        while(rowCounts / 100 + 1 > count && rowCounts != count * 100) {
    	        	count++;
    	        	pageListArray.add(Integer.toString(count) + "ページ");
    	        }
    	        CharSequence[] pageListCharSequence = pageListArray.toArray(new String[]{});
    	        
	        	AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
	            alertDialog.setTitle("ページ選択")
	            	.setItems(pageListCharSequence, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    		// which is the zero-based position of the chosen entry, so the
	                    		// second entry requests page "2".
	                    		page = Integer.toString(which + 1);
	        	    	        progressDialog = new ProgressDialog(getActivity());
	        	    	        progressDialog.setTitle("通信中");
	        	    	        progressDialog.setMessage("データ取得中・・・");
	        	    	        progressDialog.setIndeterminate(false);
	        	    	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        	    	        progressDialog.setCancelable(true);
	        	    	        progressDialog.setCanceledOnTouchOutside(false);
	        	    	        progressDialog.show();
	        	    	        
	        	    	        
	        	    	        if(rankingKind.equals("1")) {
	        	    	        	ScrollView userScrollView = (ScrollView)getView().findViewById(R.id.userScrollView);
	                			userScrollView.scrollTo(0, 0);
	                	        
	        	    	        } else {
	        	    	        	ScrollView likeScrollView = (ScrollView)getView().findViewById(R.id.likeScrollView);
	                			likeScrollView.scrollTo(0, 0);
	                	        
	        	    	        }


	        	    	        // 別スレッド要求
	        	    	        Thread thread = new Thread(UserRankingFragment.this);
	                            thread.start();

	        	    } 
	         }).setCancelable(true);
	            // The chosen page is fetched from inside the item listener, so simply dismissing
	            // the dialog leaves the current page in place.
	            AlertDialog alert = alertDialog.create();
                alert.show();
	        }
        };
        pagingButton.setOnClickListener(pagingListener);
	     
			
		return view;
		
		
	}


	@Override
	public void onDetach() {
		super.onDetach();
		// Releases the listener reference once the fragment leaves its activity.
		mListener = null;
	}
	
	
	@Override
	public void onStart() {
	    super.onStart();
	    
	    // アクションバーの背景を変更
        getActivity().getActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.actionbar_tile));
       
	    // Only the analytics call is guarded; its exceptions are printed and otherwise ignored.
	    try {
	    	
		    // 活動していないフラグメントはreturn
		    if(!isAdded()){
		       return;
		    }
		    // Reports the simple class name as both the screen name and the screen class.
		    FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
		    
	    } catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Every resume, including a return from a per-user fragment on the back stack, refetches the
	 * current rankingKind and page.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// progressDialog生成
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle("通信中");
        progressDialog.setMessage("データ取得中・・・");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The dialog is shown before the tab is set below, so if setCurrentTab fires the change
        // listener, its busy check returns early and does not reset page to "1" or start a second
        // request.
        progressDialog.show();

        // ランキング種別に合わせてタブをセット
		TabHost tabHost = (TabHost)getView().findViewById(R.id.tabHost);
		
		// Maps rankingKind back to its tab index; a value outside "1" to "4" leaves the current
		// tab unchanged.
		if(rankingKind.equals("1")) {
			tabHost.setCurrentTab(0);
		} else if(rankingKind.equals("2")) {
			tabHost.setCurrentTab(1);
		} else if(rankingKind.equals("3")) {
			tabHost.setCurrentTab(2);
		} else if(rankingKind.equals("4")) {
			tabHost.setCurrentTab(3);
		}
		
		
		
        // 別スレッド要求
        Thread thread = new Thread(this);
          thread.start();

		
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		try {
			// A failure to set the title is only printed.
			getActivity().getActionBar().setTitle("参拝ランキング");
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}
	

	
    @Override
    public void run() {
    	// response is assigned before the message is sent, so handler sees the body from this run;
    	// the message's what value is not examined.
    	response = doGet();
		handler.sendEmptyMessage(0);
    }
     
     
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * handleMessage runs on the main thread, where views may be touched.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg){
      	  try {
      		  // A null, empty or "fail" response skips the rebuild entirely; the old rows stay and
      		  // only the dialog is dismissed, with no message shown.
      		  if (response != null && response.length()!= 0 && !response.equals("fail")) {
        		  // Also updates rowCounts as a side effect, which the page-picker dialog relies
        		  // on.
        		  rankingList = parseJSON(response);

    			  LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    			  
    			  // 参拝ランキングの場合
    			  if(rankingKind.equals("1")) {

	    	        LinearLayout userLinearLayout = (LinearLayout)getView().findViewById(R.id.userLinearLayout);
	    	        // Clears the previous page's rows so the new page replaces them instead of
	    	        // being appended.
	    	        userLinearLayout.removeAllViews();
	    		      

	          		  for(int i = 0; i < rankingList.size(); i++) {
	          			  View userView = inflater.inflate(R.layout.user_ranking_list, null);
	    		          
	          			  Map<String,Object> map = rankingList.get(i);
	    		          
	    			      // 表示処理
		    			  TextView rankTextView = (TextView)userView.findViewById(R.id.rankTextView);
		    			  ImageView rankImageView = (ImageView)userView.findViewById(R.id.rankImageView);
		    	          TextView nameTextView = (TextView)userView.findViewById(R.id.nameTextView);
		    	          TextView detailTextView = (TextView)userView.findViewById(R.id.detailTextView);

		    	          
		    	          // ランキング
		    	          if(Integer.parseInt(map.get("rank").toString()) <= 3) {
		    	        	  rankImageView.setImageResource(getResources().getIdentifier("rank" + map.get("rank").toString(), "drawable", getActivity().getPackageName()));
		    	        	  rankImageView.setVisibility(View.VISIBLE);
		    	        	  rankTextView.setVisibility(View.GONE);
		    	        	  
		    	          } else {
			    	          rankTextView.setText(map.get("rank").toString() + "位");
		    	        	  rankImageView.setVisibility(View.GONE);
		    	        	  rankTextView.setVisibility(View.VISIBLE);
		    	        	  
		    	          }
		    	          

		    	          // ユーザー名
		    	          
		    	          nameTextView.setText(map.get("nickname").toString() + "さん");

		    	          
				          // 参拝数
		    	          detailTextView.setText(map.get("visitedCount").toString());
	

				          // itemClickListenerなどで最後の値を使うときは値渡し。
				          final int position = i;
	
			              // The listener captures only position and reads rankingList when
			              // clicked, so the row maps to the entry on the currently loaded page.
			              userView.setOnClickListener(new View.OnClickListener() {
				              public void onClick(View v) {
								  // 1ユーザーに
					    		  Map<String,Object> map = rankingList.get(position);
					    		  
				            	  // parseJSON stores userId as a string, so it is parsed back to
				            	  // an int here; this runs outside the handler's try block.
				            	  final int userId = Integer.parseInt(map.get("userId").toString());
					    		  

					    	  		FragmentTransaction ft = getFragmentManager().beginTransaction();
	  								
		  							Bundle  bundle = new Bundle();
		  							bundle.putInt("userId", userId);
		  							bundle.putString("nickname", map.get("nickname").toString());
		  							
		  		  					Fragment fragment = new UserVisitHistoryFragment();
		  		  					fragment.setArguments(bundle);
	
		  		  					// Replaces the shared container and adds to the back stack, so
		  		  					// Back returns here and onResume reloads the ranking.
		  		  					ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
		  							ft.addToBackStack(null);
		  							ft.commit();
					            }
				            });
	
	    			      userLinearLayout.addView(userView);

	          		  }
	
	          		  
	          		// いいねランキングの場合
    			  } else if(rankingKind.equals("2")) {
    				  

  	    	        // Like ranking follows the same row layout and click behaviour as the visit
  	    	        // ranking but shows likeCount.
  	    	        LinearLayout likeLinearLayout = (LinearLayout)getView().findViewById(R.id.likeLinearLayout);
  	    	        likeLinearLayout.removeAllViews();
	    		      
  	          		  for(int i = 0; i < rankingList.size(); i++) {
  	          			  View likeView = inflater.inflate(R.layout.user_ranking_list, null);
  	    		          
  	          			  Map<String,Object> map = rankingList.get(i);
  	    		          
  	    			      // 表示処理
  		    			  TextView rankTextView = (TextView)likeView.findViewById(R.id.rankTextView);
  		    			  ImageView rankImageView = (ImageView)likeView.findViewById(R.id.rankImageView);
  		    			  TextView nameTextView = (TextView)likeView.findViewById(R.id.nameTextView);
  		    			  TextView detailTextView = (TextView)likeView.findViewById(R.id.detailTextView);

  		    	          // ランキング
  		    	          if(Integer.parseInt(map.get("rank").toString()) <= 3) {
  		    	        	  rankImageView.setImageResource(getResources().getIdentifier("rank" + map.get("rank").toString(), "drawable", getActivity().getPackageName()));
  		    	        	  rankImageView.setVisibility(View.VISIBLE);
  		    	        	  rankTextView.setVisibility(View.GONE);
  		    	        	  
  		    	          } else {
  			    	          rankTextView.setText(map.get("rank").toString() + "位");
  		    	        	  rankImageView.setVisibility(View.GONE);
  		    	        	  rankTextView.setVisibility(View.VISIBLE);
  		    	        	  
  		    	          }

  		    	          
  		    	          // ユーザー名
  		    	          
  		    	          nameTextView.setText(map.get("nickname").toString() + "さん");

  		    	          
  				          // いいね数
  		    	          detailTextView.setText(map.get("likeCount").toString());
  	

  				          // itemClickListenerなどで最後の値を使うときは値渡し。
  				          final int position = i;
	  	
	  			          likeView.setOnClickListener(new View.OnClickListener() {
	  			              public void onClick(View v) {
	  							  // 1ユーザーに
	  				    		  Map<String,Object> map = rankingList.get(position);
	  				    		  
	  			            	  final int userId = Integer.parseInt(map.get("userId").toString());
	  				    		  

	  				    	  		FragmentTransaction ft = getFragmentManager().beginTransaction();
	  	
	  		  							Bundle  bundle = new Bundle();
	  		  							bundle.putInt("userId", userId);
	  		  							bundle.putString("nickname", map.get("nickname").toString());
	  		  							
	  		  		  					Fragment fragment = new UserVisitHistoryFragment();
	  		  		  					fragment.setArguments(bundle);

	  		  		  					ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
	  		  							ft.addToBackStack(null);
	  		  							ft.commit();
	  				            }
	  			            });
	
  	    			      likeLinearLayout.addView(likeView);

  	          		  }

  	          		  // 御朱印数ランキングの場合
	    			  } else if(rankingKind.equals("3")) {
	    				  

  	    	        // Autograph ranking shows autographCount, and a tapped row opens
  	    	        // UserAutographFragment rather than the visit history.
  	    	        LinearLayout autographLinearLayout = (LinearLayout)getView().findViewById(R.id.autographLinearLayout);
  					autographLinearLayout.removeAllViews();
	    		      
  	          		  for(int i = 0; i < rankingList.size(); i++) {
  	          			  View autographView = inflater.inflate(R.layout.user_ranking_list, null);
  	    		          
  	          			  Map<String,Object> map = rankingList.get(i);
  	    		          
  	    			      // 表示処理
		    			  TextView rankTextView = (TextView)autographView.findViewById(R.id.rankTextView);
		    			  ImageView rankImageView = (ImageView)autographView.findViewById(R.id.rankImageView);
		    			  TextView nameTextView = (TextView)autographView.findViewById(R.id.nameTextView);
		    			  TextView detailTextView = (TextView)autographView.findViewById(R.id.detailTextView);

		    	          // ランキング
		    	          if(Integer.parseInt(map.get("rank").toString()) <= 3) {
		    	        	  rankImageView.setImageResource(getResources().getIdentifier("rank" + map.get("rank").toString(), "drawable", getActivity().getPackageName()));
		    	        	  rankImageView.setVisibility(View.VISIBLE);
		    	        	  rankTextView.setVisibility(View.GONE);
		    	        	  
		    	          } else {
			    	          rankTextView.setText(map.get("rank").toString() + "位");
		    	        	  rankImageView.setVisibility(View.GONE);
		    	        	  rankTextView.setVisibility(View.VISIBLE);
		    	        	  
		    	          }

		    	          
		    	          // ユーザー名
		    	          
		    	          nameTextView.setText(map.get("nickname").toString() + "さん");

		    	          
				          // 御朱印数
		    	          detailTextView.setText(map.get("autographCount").toString());
	

				          // itemClickListenerなどで最後の値を使うときは値渡し。
				          final int position = i;
	
			              autographView.setOnClickListener(new View.OnClickListener() {
				              public void onClick(View v) {
								  // 1ユーザーに
					    		  Map<String,Object> map = rankingList.get(position);
					    		  
				            	  final int userId = Integer.parseInt(map.get("userId").toString());
					    		  

					    	  		FragmentTransaction ft = getFragmentManager().beginTransaction();
	  								
		  							Bundle  bundle = new Bundle();
		  							bundle.putInt("userId", userId);
		  							bundle.putString("nickname", map.get("nickname").toString());
		  							
		  		  					Fragment fragment = new UserAutographFragment();
		  		  					fragment.setArguments(bundle);
	
		  		  					ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
		  							ft.addToBackStack(null);
		  							ft.commit();
					            }
				            });
	
	    			      autographLinearLayout.addView(autographView);

	          		  }
	          		  
	          		  
	          		  // 動画ランキングの場合
	    			  } else if(rankingKind.equals("4")) {

	    				  
	    	    	        // Video ranking shows videoCount, and a tapped row opens
	    	    	        // UserVideoFragment.
	    	    	        LinearLayout videoLinearLayout = (LinearLayout)getView().findViewById(R.id.videoLinearLayout);
	    	    	        videoLinearLayout.removeAllViews();
	    		    		      
	    	          		  for(int i = 0; i < rankingList.size(); i++) {
	    	          			  View videoView = inflater.inflate(R.layout.user_ranking_list, null);
	    	    		          
	    	          			  Map<String,Object> map = rankingList.get(i);
	    	    		          
	    	    			      // 表示処理
			    			  TextView rankTextView = (TextView)videoView.findViewById(R.id.rankTextView);
			    			  ImageView rankImageView = (ImageView)videoView.findViewById(R.id.rankImageView);
			    			  TextView nameTextView = (TextView)videoView.findViewById(R.id.nameTextView);
			    			  TextView detailTextView = (TextView)videoView.findViewById(R.id.detailTextView);

			    	          // ランキング
			    	          if(Integer.parseInt(map.get("rank").toString()) <= 3) {
			    	        	  rankImageView.setImageResource(getResources().getIdentifier("rank" + map.get("rank").toString(), "drawable", getActivity().getPackageName()));
			    	        	  rankImageView.setVisibility(View.VISIBLE);
			    	        	  rankTextView.setVisibility(View.GONE);
			    	        	  
			    	          } else {
				    	          rankTextView.setText(map.get("rank").toString() + "位");
			    	        	  rankImageView.setVisibility(View.GONE);
			    	        	  rankTextView.setVisibility(View.VISIBLE);
			    	        	  
			    	          }

			    	          
			    	          // ユーザー名
			    	          
			    	          nameTextView.setText(map.get("nickname").toString() + "さん");

			    	          
					          // 動画数
			    	          detailTextView.setText(map.get("videoCount").toString());
		
	
					          // itemClickListenerなどで最後の値を使うときは値渡し。
					          final int position = i;
		
				              videoView.setOnClickListener(new View.OnClickListener() {
					              public void onClick(View v) {
									  // 1ユーザーに
						    		  Map<String,Object> map = rankingList.get(position);
						    		  
					            	  final int userId = Integer.parseInt(map.get("userId").toString());
						    		  

						    	  		FragmentTransaction ft = getFragmentManager().beginTransaction();
		  								
			  							Bundle  bundle = new Bundle();
			  							bundle.putInt("userId", userId);
			  							bundle.putString("nickname", map.get("nickname").toString());
			  							
			  		  					Fragment fragment = new UserVideoFragment();
			  		  					fragment.setArguments(bundle);
		
			  		  					ft.replace(R.id.fragment, fragment, fragment.getClass().getSimpleName());
			  							ft.addToBackStack(null);
			  							ft.commit();
						            }
					            });
		
		    			      videoLinearLayout.addView(videoView);

	    	          		  }
    			  	  }
    			  

    			  // 次へボタン、前へボタン押下制御
	    	      Button nextButton = (Button)getView().findViewById(R.id.nextButton);
	    	      Button previousButton = (Button)getView().findViewById(R.id.previousButton);
	    	      
	    	      // Previous is enabled on any page except "1".
	    	      if(!page.equals("1")) {
	    	    	  previousButton.setEnabled(true);

	    	      } else {
	    	    	  previousButton.setEnabled(false);
	    	      }
	    	      
	    	      // Next is enabled only when this page came back with exactly 100 rows; with 250
	    	      // rows in total, page 3 holds 50, so next is disabled there.
	    	      if(rankingList.size() == 100) {
	    	    	  nextButton.setEnabled(true);

	    	      } else {
	    	    	  nextButton.setEnabled(false);
	    	      }
	    	      

	    	      getActivity().getActionBar().setTitle("ランキング(" + page + "ページ)");

      		  }
            
            
            // Reached after either branch of the response check; an exception thrown earlier jumps
            // to the catch block instead.
            if(progressDialog != null && progressDialog.isShowing()) {
            	progressDialog.dismiss();
            }

    		  
      	  } catch(Exception e) {
      		  // Catches parse and display failures, for example a missing count key (a null from
      		  // map.get), a non-numeric rank, or getView() returning null after the view is
      		  // destroyed.
      		  e.printStackTrace();
      		  
      		  // The activity may already be gone when the message arrives, so the alert is shown
      		  // only while the fragment is attached.
      		  if(getActivity() != null) {
      	    		  new AlertDialog.Builder(getActivity())
	    				.setTitle("ランキング")
	    				.setMessage("データが取得できませんでした。しばらくお待ちいただき、再度お試しください。")
	    				.setNeutralButton("OK", null).show();
	              }

      	  }

        }
    };
    
    
    /**
     * Runs on the worker thread. It builds the URL from the serverUrl string resource plus the
     * page, rankingKind and jbKind query parameters, sends a ClientName header and reads the whole
     * body as text. Any exception, including the IOException that HttpURLConnection throws for
     * status codes of 400 and above, yields null.
     */
    public String doGet() {
    	String doGetData = null;     	
    	
		String url = "https://" + getText(R.string.serverUrl) + "/mapp/userRankingJSON.htm?";

    	try {
	        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
	        qparams.add(new BasicNameValuePair("page", page));
	        qparams.add(new BasicNameValuePair("rankingKind", rankingKind));
	        qparams.add(new BasicNameValuePair("jbKind", "0"));
	        
	        // Encodes the pairs as a form query, e.g. "page=2&rankingKind=1&jbKind=0", appended
	        // after the "?" already in url.
	        String qs = URLEncodedUtils.format(qparams, "UTF-8");
	        
			url += qs;

    		URL obj;
    		InputStream is = null;
    		obj = new URL(url);
    		HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
    		conn.setRequestProperty("ClientName", "myojiAndroid");
            
            is = conn.getInputStream();
            // No charset is given, so the platform default charset decodes the body.
            InputStreamReader isr = new InputStreamReader(is);

            StringBuilder sb = new StringBuilder();
            char[] b = new char[1024];
            int line;
            // read returns -1 at end of stream; each pass appends exactly the number of chars just
            // read from the 1024-char buffer.
            while (0 <= (line = isr.read(b))) {
                sb.append(b, 0, line);
            }
            doGetData = sb.toString();

		} catch (Exception e) {
			return  null;
			
		}
		
		return doGetData;
    
    } 
    
    // 項目に増減があるのでHashMap(キー、バリュー)にしている
    public List<Map<String,Object>> parseJSON(String json){
		// Expects an object with a "list" array and an int "rowCounts"; a JSONException is
		// printed, and the entries parsed before it are still returned.
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		
		String resultsString = json;
		
		try {
			JSONObject resultsObject = new JSONObject(resultsString);
			JSONArray resultsArray = resultsObject.getJSONArray("list");
			
			for(int i = 0; i < resultsArray.length(); i++) {
				Map<String,Object> map = new HashMap<String,Object>();
				// rank is stored as an Integer and the other fields as strings; the handler
				// converts every value with toString.
				map.put("rank", resultsArray.getJSONObject(i).getInt("rank"));
				map.put("nickname", resultsArray.getJSONObject(i).getString("nickname"));
				map.put("userId", resultsArray.getJSONObject(i).getString("userId"));
				// Only the count fields present in an entry are copied; the handler reads the one
				// matching rankingKind and fails on null if it is absent.
				if(resultsArray.getJSONObject(i).has("visitedCount")) {
					map.put("visitedCount", resultsArray.getJSONObject(i).getString("visitedCount"));
				}
				if(resultsArray.getJSONObject(i).has("likeCount")) {
					map.put("likeCount", resultsArray.getJSONObject(i).getString("likeCount"));
				}
				if(resultsArray.getJSONObject(i).has("autographCount")) {
					map.put("autographCount", resultsArray.getJSONObject(i).getString("autographCount"));
				}
				if(resultsArray.getJSONObject(i).has("videoCount")) {
					map.put("videoCount", resultsArray.getJSONObject(i).getString("videoCount"));
				} 
	
				
				list.add(map);
			}
			
			// Read after the loop, so if parsing fails partway through, rowCounts keeps its
			// previous value.
			rowCounts = resultsObject.getInt("rowCounts");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return list;
		
	}
    
    

    List<String> prefectureKanji = Arrays.asList(
   		 "",
   		 "北海道",
   		 "青森県",
   		 "岩手県",
   		 "宮城県",
   		 "秋田県",
   		 "山形県",
   		 "福島県",
   		 "茨城県",
   		 "栃木県",
   		 "群馬県",
   		 "埼玉県",
   		 "千葉県",
   		 "東京都",
   		 "神奈川県",
   		 "新潟県",
   		 "富山県",
   		 "石川県",
   		 "福井県",
   		 "山梨県",
   		 "長野県",
   		 "岐阜県",
   		 "静岡県",
   		 "愛知県",
   		 "三重県",
   		 "滋賀県",
   		 "京都府",
   		 "大阪府",
   		 "兵庫県",
   		 "奈良県",
   		 "和歌山県",
   		 "鳥取県",
   		 "島根県",
   		 "岡山県",
   		 "広島県",
   		 "山口県",
   		 "徳島県",
   		 "香川県",
   		 "愛媛県",
   		 "高知県",
   		 "福岡県",
   		 "佐賀県",
   		 "長崎県",
   		 "熊本県",
   		 "大分県",
   		 "宮崎県",
   		 "鹿児島県",
   		 "沖縄県");
	
	
}
