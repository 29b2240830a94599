/*
 * Holds fixed web addresses and a background downloader that fetches a URL with GET and hands the
 * body text to a CallbackJson. The caller registers the callback with onFinish before execute.
 * When the task ends on the UI thread, the callback gets the text through setResult and then runs
 * execute. A non-200 status or any error yields null, so callbacks must handle a null result.
 */
package it.axa.previsio.webservice;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonWS {

	public static final String WS_URL_BLOG = "https://www.blog.example/services/";
	public static final String WS_URL_WIKI = "https://wiki.example/";

	/**
	 * These addresses end in ?v=, and HEADER_START ends the same way, so a version string is
	 * appended; HEADER_END closes the script tag after it.
	 */
	public final static String CSS_TABLET_URL = "https://wiki.example/css/main-android-tablet.css?v=";
	public final static String CSS_SMARTPHONE_URL = "https://wiki.example/css/main-android-smart.css?v=";
	public final static String HEADER_START = "<script src=\"https://wiki.example/js/jquery-1.9.0.min.js\" type=\"text/javascript\"></script><script src=\"https://wiki.example/js/xCustom.js?v=";
	public final static String HEADER_END = "\" type=\"text/javascript\"></script>";
	
	/**
	 * Scarica in un thread parallela il json e lo ritorna tramite CallbackJson
	 *
	 */
	public static final class JsonDownloader extends AsyncTask<String, Integer, String>{

		/**
		 * Milliseconds: 45 seconds to read, 40 seconds to connect.
		 */
		private static final int READ_TIMEOUT = 45000;
		private static final int CONN_TIMEOUT = 40000;
		CallbackJson onFinishCallback;
		
		@Override
		protected String doInBackground(String... sUrl) {
		    String news=null;
		    BufferedReader reader = null;
		    HttpURLConnection con = null;
		    try {
		        URL url = new URL(sUrl[0]);
		        con = (HttpURLConnection) url.openConnection();
		        con.setReadTimeout(READ_TIMEOUT);
		        con.setConnectTimeout(CONN_TIMEOUT);
		        con.setRequestMethod("GET");
		        con.setDoInput(true);
		        con.connect();
		        
		        // This early return still runs the finally block, so the connection is
		        // disconnected.
		        if (con.getResponseCode()!=HttpURLConnection.HTTP_OK) {
		        	return null;
		        }
		        
		        reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
		        StringBuilder buffer = new StringBuilder();
		        // readLine drops line terminators, so lines are joined with no breaks: "a" and "b"
		        // become "ab".
		        while((news = reader.readLine()) != null)
		            buffer.append(news);
		        news = buffer.toString();
		    }
		    catch(Exception e){ 
		    	e.printStackTrace();
		    	news=null;
		    }
		    finally {
			    try {
			        if(reader != null)
			            reader.close();
			        
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
			    if(con != null)
		        con.disconnect(); 
		    }
	
		    return news;
		}
		
		@Override
		protected void onPreExecute() {	
			super.onPreExecute();
		}
		
		@Override
	      protected void onPostExecute(String result) {    
	         super.onPostExecute(result);
	         // Without a registered callback the downloaded text is dropped.
	         if (onFinishCallback!=null){
	        	 onFinishCallback.setResult(result);
	        	 onFinishCallback.execute();
	         }
	      }
		
		public void onFinish(CallbackJson json){
			this.onFinishCallback = json;
		}
	}
	
	/**
	 * Callback dopo il download del json
	 *
	 */
	public static abstract class CallbackJson{
		public abstract void execute();
		public abstract void setResult(String json);
	}
	
}
