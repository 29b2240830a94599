/*
 * Lists eleven PDF documents under five download items and opens the one the user taps. Each tap
 * logs an event through DownloadActivity and calls startDownload, which runs a FileDownloader.
 * onPreExecute checks the network and shows a spinner, doInBackground writes the file to one fixed
 * path, and onPostExecute opens it. mPathFile is the state that the download and openFile share.
 * When no PDF viewer is installed, a dialog offers a Play Store search.
 */
package it.axa.previsio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import it.axa.previsio.R;
import it.axa.previsio.activity.DownloadActivity;
import it.axa.previsio.robosherlock.RoboSherlockFragment;
import it.axa.previsio.ui.AxaDownloadItem;
import it.axa.previsio.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFragment extends RoboSherlockFragment {
	
	private ProgressDialog mProgressDialogDownload;
	private FileDownloader mDownloader;
	private AxaDownloadItem mAxaDownloadItem1,
			mAxaDownloadItem2,
			mAxaDownloadItem3,
			mAxaDownloadItem4,
			mAxaDownloadItem5;
	private String mPathFile;
	private View mRootView;
	/**
	 * Set only when the user accepts the Play Store search. onResume clears it on the next resume
	 * and opens mPathFile again.
	 */
	private Boolean returnFromPlayStore = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mRoot = inflater.inflate(R.layout.download_fragment, null);
		
		mRootView = mRoot;
		return mRoot;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		/**
		 * Serve x aprire il file dopo che l'utente ha scaricato il tipo di applicativo specifico x leggere i PDF dal
		 * PlayStore, altrimenti si dovrebbe ripremere sul click relativo al download del file.
		 */
		if(returnFromPlayStore){
			returnFromPlayStore = false;
			openFile();
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		init();
	}
	
	private void init(){
		// All five items must exist in download_fragment. The count given to each item matches the
		// texts and listeners set below: the first two use slots 1 and 3, the next two use all
		// three slots, and the last uses slot 1.
		mAxaDownloadItem1 = (AxaDownloadItem) mRootView.findViewById(R.id.download_item1);
		mAxaDownloadItem2 = (AxaDownloadItem) mRootView.findViewById(R.id.download_item2);
		mAxaDownloadItem3 = (AxaDownloadItem) mRootView.findViewById(R.id.download_item3);
		mAxaDownloadItem4 = (AxaDownloadItem) mRootView.findViewById(R.id.download_item4);
		mAxaDownloadItem5 = (AxaDownloadItem) mRootView.findViewById(R.id.download_item5);
		
		mAxaDownloadItem1.setNumberOfItem(2);
		mAxaDownloadItem2.setNumberOfItem(2);
		mAxaDownloadItem3.setNumberOfItem(3);
		mAxaDownloadItem4.setNumberOfItem(3);
		mAxaDownloadItem5.setNumberOfItem(1);
		
		mAxaDownloadItem1.setTextTitle("Example Vita Previdenza per Te - Fondo Pensione");
		mAxaDownloadItem2.setTextTitle("Example Vita Previdenza in Azienda - Fondo Pensione");
		mAxaDownloadItem3.setTextTitle("Example Vita Previdenza Personale - Fondo Pensione");
		mAxaDownloadItem4.setTextTitle("Example Vita Previdenza Attiva - Fondo Pensione");
		mAxaDownloadItem5.setTextTitle("Note Metodologiche");
		
		mAxaDownloadItem1.setTextOnItem1("Regolamento");
		mAxaDownloadItem1.setTextOnItem3("Nota Informativa");
		
		mAxaDownloadItem2.setTextOnItem1("Regolamento");
		mAxaDownloadItem2.setTextOnItem3("Nota Informativa");
		
		mAxaDownloadItem3.setTextOnItem1("Regolamento");
		mAxaDownloadItem3.setTextOnItem2("Nota Informativa");
		mAxaDownloadItem3.setTextOnItem3("Condizioni Generali di Contratto");
		
		mAxaDownloadItem4.setTextOnItem1("Regolamento");
		mAxaDownloadItem4.setTextOnItem2("Nota Informativa");
		mAxaDownloadItem4.setTextOnItem3("Condizioni Generali di Contratto");
		
		mAxaDownloadItem5.setTextOnItem1("Note Metodologiche");
		
		// Indexes are tied by position to the listeners below: 0–1 belong to the first item, 2–3
		// to the second, 4–6 to the third, 7–9 to the fourth and 10 to the fifth. Inserting a URL
		// shifts every later index. The array is final so the anonymous listeners can capture it.
		final String[] urls = new String[]{
				"http://www.insurer.example/pertefamiglia/integrapensione/documents/previdenza_per_te/regolamento.pdf",
				"http://www.insurer.example/pertefamiglia/integrapensione/documents/previdenza_per_te/prevperte_notainformativa.pdf",
				
				"http://www.insurer.example/pertefamiglia/integrapensione/documents/previdenza_in_azienda/regolamento.pdf",
				"http://www.insurer.example/pertefamiglia/integrapensione/documents/previdenza_in_azienda/previnazienda_notainformativa.pdf",
				
				"http://www.insurer.example/pertefamiglia/integrapensione/documents/previdenzapersonale/regolamento.pdf",
				"http://www.insurer.example/pertefamiglia/integrapensione/documents/previdenzapersonale/nota%20informativa.pdf",
				"http://www.insurer.example/pertefamiglia/integrapensione/documents/previdenzapersonale/31032012_prevpers_condizionigenerali.pdf",
				
				"http://www.insurer.example/pertefamiglia/integrapensione/documents/previdenzaattiva/regolamento.pdf",
				"http://www.insurer.example/pertefamiglia/integrapensione/documents/previdenzaattiva/nota%20informativa.pdf",
				"http://www.insurer.example/pertefamiglia/integrapensione/documents/previdenzaattiva/31032012_prevatt_condizionigenerali.pdf",
				
				"http://www.insurer.example/Servizi/PrevidenzaExample/PerLaPersona/CalcolaPensione/Calcolo/Documents/prospetto_Irsa_nota_17_11.pdf"
		};
		
		/**Previdenza per Te*/
		mAxaDownloadItem1.setOnClickItem1(new View.OnClickListener() {
			// Every listener first reports an item_press event with its URL, which needs a
			// DownloadActivity host, and then starts the download.
			@Override
			public void onClick(View v) {
				((DownloadActivity)getActivity()).onEventStart("ui_action", "item_press", "LeggoPdf: " + urls[0]);
				startDownload(urls[0]);
			}
		});
		// Slot 3 of a two-slot item maps to the next URL, urls[1], because slot 2 is left unused.
		mAxaDownloadItem1.setOnClickItem3(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DownloadActivity)getActivity()).onEventStart("ui_action", "item_press", "LeggoPdf: " + urls[1]);
				startDownload(urls[1]);
			}
		});
		
		
		/**Previdenza in Azienda*/
		mAxaDownloadItem2.setOnClickItem1(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DownloadActivity)getActivity()).onEventStart("ui_action", "item_press", "LeggoPdf: " + urls[2]);
				startDownload(urls[2]);
			}
		});
		mAxaDownloadItem2.setOnClickItem3(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DownloadActivity)getActivity()).onEventStart("ui_action", "item_press", "LeggoPdf: " + urls[3]);
				startDownload(urls[3]);
			}
		});
		
		
		
		/**Previdenza Personale*/
		mAxaDownloadItem3.setOnClickItem1(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DownloadActivity)getActivity()).onEventStart("ui_action", "item_press", "LeggoPdf: " + urls[4]);
				startDownload(urls[4]);
			}
		});
		mAxaDownloadItem3.setOnClickItem2(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DownloadActivity)getActivity()).onEventStart("ui_action", "item_press", "LeggoPdf: " + urls[5]);
				startDownload(urls[5]);
			}
		});
		mAxaDownloadItem3.setOnClickItem3(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DownloadActivity)getActivity()).onEventStart("ui_action", "item_press", "LeggoPdf: " + urls[6]);
				startDownload(urls[6]);
			}
		});
		
		
		/**Previdenza Attiva*/
		mAxaDownloadItem4.setOnClickItem1(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DownloadActivity)getActivity()).onEventStart("ui_action", "item_press", "LeggoPdf: " + urls[7]);
				startDownload(urls[7]);
			}
		});
		mAxaDownloadItem4.setOnClickItem2(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DownloadActivity)getActivity()).onEventStart("ui_action", "item_press", "LeggoPdf: " + urls[8]);
				startDownload(urls[8]);
			}
		});
		mAxaDownloadItem4.setOnClickItem3(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DownloadActivity)getActivity()).onEventStart("ui_action", "item_press", "LeggoPdf: " + urls[9]);
				startDownload(urls[9]);
			}
		});
		
		
		/**Note Metodologiche*/
		mAxaDownloadItem5.setOnClickItem1(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DownloadActivity)getActivity()).onEventStart("ui_action", "item_press", "LeggoPdf: " + urls[10]);
				startDownload(urls[10]);
			}
		});
		
		// One dialog is built here and reused by every download. Back presses and outside touches
		// cannot close it, so it stays up until onPostExecute dismisses it.
		mProgressDialogDownload = new ProgressDialog(getActivity());
        mProgressDialogDownload.setMessage("Download in corso...");
        mProgressDialogDownload.setIndeterminate(true);
        mProgressDialogDownload.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialogDownload.setCancelable(false);
        mProgressDialogDownload.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Start AsyncTask download.
	 * 
	 * @param url
	 */
	private void startDownload(String url){
		// A new task is created on every call because an AsyncTask instance can be executed only
		// once.
		mDownloader = null;
        mDownloader = new FileDownloader();
        mDownloader.execute(url);
	}
	
	/**
	 * Opens whatever file mPathFile points to as application/pdf. If no app can view it, the user
	 * gets the Play Store dialog instead of a crash.
	 */
	private void openFile(){
		Uri path = Uri.fromFile(new File(mPathFile));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            startActivity(intent);
        }catch(ActivityNotFoundException e) {
        	openDialogPlayStore();
        }
	}
	
	/**
	 * Yes sets returnFromPlayStore before leaving, so onResume opens the file when the user comes
	 * back. It tries the market scheme first and uses the web store page when no app handles that
	 * scheme. Outside touches cannot close the dialog, so the user must pick an answer.
	 */
	private void openDialogPlayStore(){
		AlertDialog.Builder builderDialog = new AlertDialog.Builder(getActivity());
        builderDialog.setTitle("Informazione");
        builderDialog.setMessage("Non è stata trovata nessuna applicazione per leggere i PDF.\nSi desidera scaricarne una dal Play Store?");
        final AlertDialog dialog = builderDialog.create();
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Sì", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	try {
            		returnFromPlayStore = true;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pdf+reader")));
                } 
            	catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pdf+reader")));
                }
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
	}
	
	/**
	 * AsyncTask per il download del file.
	 *
	 */
	private final class FileDownloader extends AsyncTask<String, Integer, String>
	{
		/**
		 * Chosen in onPreExecute: true sends the file to the public Downloads folder, false sends
		 * it to the app's private files directory.
		 */
		private boolean mWriteOnSD;
		/**
		 * Taken on the UI thread in onPreExecute, so the background thread never calls
		 * getActivity().
		 */
		private Activity mActivity;
		
	    @Override
	    protected String doInBackground(String... sUrl) 
	    {
	        try 
	        {
	        	// Both branches use the same file name, so each download overwrites the previous
	        	// one and mPathFile always names the latest file.
	        	if(mWriteOnSD)
	        		mPathFile = Environment.getExternalStoragePublicDirectory
	        				(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath() + 
	        					File.separator + "ExamplePrevisioTempFile.pdf";
	        	else 
	        		mPathFile = mActivity.getFilesDir().getCanonicalPath() + 
    						File.separator + "ExamplePrevisioTempFile.pdf";
	        	
	            URL url = new URL(sUrl[0]);
	            URLConnection connection = url.openConnection();
	            // Limits only the connection attempt, to two seconds; no read timeout is set.
	            connection.setConnectTimeout(2000);
	            connection.connect();
	            
	            BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
	            // Output stream
	            OutputStream output = new FileOutputStream(mPathFile);

	            // Copies in 10 KB chunks. read returns -1 at the end of the stream, and only count
	            // bytes are written because the last chunk is usually partial.
	            byte data[] = new byte[1024*10];
	            int count;

	            while ((count = input.read(data)) != -1) 
	            {
	                // writing buffered data to the output file.
	                output.write(data, 0, count);
	            }

	            // closing streams
	            output.flush();
	            output.close();
	            input.close();

	            // A non-null path means success. Any exception leads to the null return below,
	            // which onPostExecute treats as failure.
	            return mPathFile;
	        } catch (Exception e){
	            e.printStackTrace();
	            // Toasts must be shown from the UI thread
	            mActivity.runOnUiThread(new Runnable() {
	            	@Override
	            	public void run() {
	            		Toast t = Toast.makeText(mActivity, 
	            				"Errore: si è verificato un problema durante il download.", 
	            				Toast.LENGTH_LONG);
	            		t.setGravity(Gravity.CENTER, 0, 0);
	            		t.show();
	            	}
	            });
	        }
	        return null;
	    }

	    @Override
	    protected void onPreExecute() 
	    {
	        super.onPreExecute();
	        mActivity = getActivity();
	        
	        if(!isExternalStorageWritable())
	        	mWriteOnSD = false;
	        else 
	        	mWriteOnSD = true;
	        
	        // cancel(true) marks the task cancelled, so the spinner is never shown and
	        // onPostExecute is not called for this run.
	        if(!Utils.isOnline(getActivity()))
	        {
	        	Toast t = Toast.makeText(getActivity(), 
	            		"Errore: connessione ad Internet non presente.", 
	            		Toast.LENGTH_LONG);
	            t.setGravity(Gravity.CENTER, 0, 0);
	            t.show();
	        	this.cancel(true);
	        }
	        else
	        {
	        	mProgressDialogDownload.show();
	        }
	    }

	    @Override
	    protected void onPostExecute(String result) 
	    {
	        super.onPostExecute(result);
	        
	        // Dismisses the spinner after both success and failure. The file is opened only when a
	        // path came back and the fragment is still attached, since openFile needs
	        // startActivity.
	        mProgressDialogDownload.dismiss();
	        if(result != null && isAdded())
	        	openFile();
	    }
	    
	    /**
	     * True only for MEDIA_MOUNTED; storage that is read-only, missing or unmounted gives
	     * false.
	     */
	    public boolean isExternalStorageWritable() {
	        String state = Environment.getExternalStorageState();
	        if (Environment.MEDIA_MOUNTED.equals(state)) {
	            return true;
	        }
	        return false;
	    }

	}
}
