package com.zallelix.goggbridge.util;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.managers.HttpManager;
import com.zallelix.goggbridge.managers.LogMgr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

/*
 * URLRequest object is used to connect to the internet and 
 * retrieve content with GET, POST or PUT method
 */
public class URLRequest 
{
	/** Simplified class name */
	private static String CLASS_TAG = URLRequest.class.getSimpleName();
	
	/** Url to download */
	private String mUrl;
	
	/** Http response */
	private HttpResponse mHttpResponse;
	
	/** Post request associated with this class */
	private HttpPost mHttpPost;
	
	/** Put request associated with this class */
	private HttpPut mHttpPut;
	
	/** Flag which indicates that the URL process has been started */
	private boolean mIsStarted;
	
	/** Flag which indicates if the URL data should be saved to a file */
	private boolean mSavesToFile;
	
	/** When URLRequest processes a file, it will be saved into this path */
	private String mFilePath;
	
	/** StringBuilder used to save the data as string */
	private StringBuilder mData;
	
	/** Defines the timeout for the socket connection in the HttpClient. */
	private int mSocketTimeout = 30;
	
	/** Temporary file used when the data is saved into a file */
	private volatile File mFileHandle;
	
	/**
	 * Constructor
	 * Create a new instance of URLRequest
	 * @param url
	 */
	public URLRequest(String url)
	{
		this(url, null, false);
	}
	
	/** 
	 * Constructor
	 * Create a new instance of URLRequest
	 * @param url - url address of the resource
	 * @param socketTimeout - socket timeout used for the connection
	 */
	public URLRequest(String url, int socketTimeout)
	{
		// Delegates first, then overrides the default socket timeout of 30. The HttpPost and
		// HttpPut constructors use 10 instead.
		this(url, null, false);
		mSocketTimeout = socketTimeout;
	}
	
	/**
	 * Constructor
	 * Create a new instance of URLRequest
	 * @param url
	 * @param nameValuePairsPostData
	 */
	public URLRequest(String url, List<NameValuePair> nameValuePairsPostData)
	{	
		this(url, nameValuePairsPostData, false);
	}
	
	/**
	 * Constructor
	 * Create a new instance of URLRequest
	 * @param url
	 * @param nameValuePairsPostData
	 * @param savesToFile - whether the response data is written to a temp file
	 */
	public URLRequest(String url, List<NameValuePair> nameValuePairsPostData, boolean savesToFile)
	{
		if(savesToFile)
		{
			mSavesToFile = true;
			// The temp file is created at construction, before any request runs. didFailWithError
			// deletes it on failure.
			mFileHandle = createTmpFile();
		}
		if(nameValuePairsPostData != null)
		{
			mHttpPost = new HttpPost(url);
			try 
			{
				// If encoding fails, the error is only logged and the POST is still sent without
				// an entity.
				mHttpPost.setEntity(new UrlEncodedFormEntity(nameValuePairsPostData));
			} 
			catch (UnsupportedEncodingException e) 
			{
				LogMgr.error(CLASS_TAG, e);
			}
		}
		else
		{
			mUrl = url;
		}
	}
	
	/** 
	 * Constructor
	 * Create a new instance of URLRequest
	 * @param httpPost - http POST object associated with this URLRequest instance 
	 */
	public URLRequest(HttpPost httpPost)
	{
		mSocketTimeout = 10;
		mHttpPost = httpPost;
	}
	
	/**
	 * Constructor
	 * Create a new instance of URLRequest
	 * @param httpPut - http PUT object associated with this URLRequest instance 
	 */
	public URLRequest(HttpPut httpPut)
	{
		mSocketTimeout = 10;
		mHttpPut = httpPut;
	}
	
	/**
	 * Start the connection process in a different thread
	 * @param delegate - callback that will handle the request result
	 */
	public void startInBackground(final URLRequestDelegate delegate)
	{
		// A new thread is started on every call, and the delegate callbacks run on that thread,
		// not the caller's.
		new Thread()
		{
			public void run()
			{
				URLRequest.this.start(delegate);
			}
		}.start();
	}
	
	/**
	 * Start url connection
	 * @param delegate - callback that will handle the request result
	 */
	public void start(URLRequestDelegate delegate)
	{
		if(!mIsStarted)
		{
			// Accepts the request when a POST or PUT object is set, or when mUrl is non-empty,
			// passes URLUtil.isValidUrl and does not contain "[[". Anything else fails at once
			// with "Not valid url".
			if(mHttpPost != null || mHttpPut != null || (!TextUtils.isEmpty(mUrl) && URLUtil.isValidUrl(mUrl) && (!mUrl.contains("[["))))
			{
				HttpResponse httpResponse;
				try
				{
					// Set before executing, so start() runs only once per instance. A later call
					// does nothing and never calls the delegate, even if the first attempt failed.
					mIsStarted = true;
					// mUrl is non-null only when no post data was given, so GET is chosen first.
					// The HttpPost and HttpPut constructors leave mUrl null.
					if(mUrl != null)
					{
						httpResponse = HttpManager.executeGet(mUrl, mSocketTimeout * 1000);
					}
					else if(mHttpPost != null)
					{
						httpResponse = HttpManager.executePost(mHttpPost, mSocketTimeout * 1000);
					}
					else
					{
					    // Execute PUT
						httpResponse = HttpManager.executePut(mHttpPut, mSocketTimeout * 1000);
					}
				}
				catch(Exception ex)
				{
					// For POST and PUT requests mUrl is null here, so the message reads "Url:
					// null". getCause() may also be null.
					didFailWithError(delegate, "Url: "+mUrl+" - "+ ex.getCause());
					return;
				}
				mHttpResponse = httpResponse;
				//check http response
				if(httpResponse != null && httpResponse.getEntity() != null && httpResponse.getStatusLine() != null)
				{
					if(mSavesToFile)
					{
						writeDataToFile(delegate);
					}
					else
					{
						saveDataToString(delegate);
					}
				}
				else
				{
					String url;
					if(mUrl != null)
					{
						url = mUrl;
					}
					else if(mHttpPost != null)
					{
						url = mHttpPost.getURI().toString();	
					}
					else
					{
						url = mHttpPut.getURI().toString();
					}
					// The status text is empty when there is no response or status line.
					didFailWithError(delegate, "Url: "+url+" - NOT OK status code: " + (httpResponse != null && httpResponse.getStatusLine() != null ? httpResponse.getStatusLine().toString() : ""));
				}
			}
			else
			{
				didFailWithError(delegate, "Url: "+mUrl+" - Not valid url");
			}
		}
	}
	
	/**
	 * Log a warning if the Http GET/POST operation wasn't successful
	 *  
	 * @param outputBuffer the body of the HTTP operation 
	 */
	private void writeErrorStatusIfNeeded(String outputBuffer)
	{
		if(mHttpResponse.getStatusLine().getStatusCode() < 200 || mHttpResponse.getStatusLine().getStatusCode() >= 300)
		{
			//Some remote services might return an error message in the body
			//of the HTTP operation, so we add it to the message logged
			String debugMessage = String.format(
					"Status:[%s] ResponseBody:[%s]", mHttpResponse.getStatusLine().toString(),  Util.blankIfNull(outputBuffer));
			LogMgr.warn(CLASS_TAG, debugMessage);
		}
	}

	/**
	 * Cancel the ongoing connection
	 */
	public void cancel()
	{
		// Does nothing until a response has been stored. It only deletes the temp file and does
		// not stop the transfer.
		if(mIsStarted && mHttpResponse != null)
		{
			if(mSavesToFile)
			{
				mFileHandle.delete();
				mFileHandle = null;
			}
		}
	}
	
	/**
	 * @return the mHttpResponse
	 */
	public HttpResponse getHttpResponse() 
	{
		return mHttpResponse;
	}

	/**
	 * Save the response data to a string
	 * @param delegate
	 */
	private void saveDataToString(URLRequestDelegate delegate)
	{
		BufferedReader reader = null;
		char buffer[] = new char[8192];
		int count;
		mData = new StringBuilder();
		
		try
		{
			reader = new BufferedReader(new InputStreamReader(mHttpResponse.getEntity().getContent(), "UTF-8"));
			// read() returns -1 at end of stream. A 0 would also end the loop.
			while((count = reader.read(buffer)) > 0)
			{
				mData.append(buffer, 0, count);
			}
			// Runs after the whole body is read, so the logged warning can include the server's
			// error text.
			writeErrorStatusIfNeeded(mData.toString());
			
			if(delegate != null)
			{
				delegate.finishWithData(this, mData);
			}
		}
		catch (IOException e)
		{
			didFailWithError(delegate, Log.getStackTraceString(e));
		}
		finally
		{		
			closeStream(reader);
		}
	}
	
	/**
	 * Write data from connection to a temp file
	 * @param delegate
	 */
	private void writeDataToFile(URLRequestDelegate delegate)
	{
		// cancel() may null mFileHandle from another thread meanwhile, so the write keeps its own.
		File fileHandle = mFileHandle;
		if(fileHandle != null)
		{
			BufferedInputStream inStream = null;
			OutputStream outStream = null;
			try
			{
				// No body text is passed, because the body goes to the file rather than to memory.
				writeErrorStatusIfNeeded(null);
				inStream = new BufferedInputStream(mHttpResponse.getEntity().getContent());
				outStream = new BufferedOutputStream(new FileOutputStream(fileHandle), 8096);
				mFilePath = fileHandle.getAbsolutePath();
				
				byte[] b = new byte[8096];
		        int read;
		        while ((read = inStream.read(b)) != -1) 
		        {
		        	outStream.write(b, 0, read);
		        }
		        outStream.flush();
				
				if(mFileHandle == null)
				{
					// Cancelled while writing: the file is gone, so this is no success.
					didFailWithError(delegate, "Url: "+mUrl+" - cancelled");
				}
				else if(delegate != null)
				{
					// Unlike finishWithData, this callback does not receive the request instance,
					// only the absolute file path.
					delegate.finishWithFile(mFilePath);
				}
			}
			catch(IOException ex)
			{
				didFailWithError(delegate, Log.getStackTraceString(ex));
			}
			finally
			{
				closeStream(inStream);
				closeStream(outStream);
			}
		}
		else
		{
			// Reached when the temp file was never set up or was already deleted, for example by
			// cancel(). The delegate gets a null error.
			didFailWithError(delegate, null);
		}
	}
	
	/** 
	 * Close a {@link java.io.Closeable} nullity and exception agnostic 
	 * @param closeable
	 */
	private static void closeStream(Closeable closeable)
	{
		if(closeable != null)
		{
			try 	
			{ 
				closeable.close(); 	
			} 
			catch (IOException e) 
			{
				LogMgr.error(CLASS_TAG, e);
			}
		}
	}
	
	/**
	 * The delegate is notified before the temp file is deleted, so the file still exists during
	 * failedWithError.
	 */
	private void didFailWithError(URLRequestDelegate delegate, String error)
	{
		if(delegate != null)
		{
			delegate.failedWithError(this, error);
		}
		if(mSavesToFile)
		{
			if(mFileHandle != null)
			{
				mFileHandle.delete();
				mFileHandle = null;
			}
		}
	}
	
	/**
	 * @return temp file
	 */
	private File createTmpFile()
	{
		UUID uuid = UUID.randomUUID();
		File directory = new File(AppResource.getTempDir());
		if(!directory.exists())
		{
			directory.mkdirs();
		}
		
		// A random UUID name keeps concurrent requests from sharing a temp file.
		File file = new File(AppResource.getTempPathForFile(uuid.toString() + ".tmp"));
		
		try 
		{
			// A failed creation is only logged. The File is still returned and used for writing
			// later.
			if(!file.createNewFile())
			{
				LogMgr.error(CLASS_TAG, "Couldn't create temp file: " + file.getAbsolutePath());
			}
		} 
		catch (IOException e) 
		{
			LogMgr.error(CLASS_TAG, e);
		}
		return file;
	}
}
