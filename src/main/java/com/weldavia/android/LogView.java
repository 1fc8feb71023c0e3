package com.weldavia.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Shows log text fetched through a local proxy listening on port 20158.
 */
public class LogView extends Activity {
	
	private static final String TAG = Utils.getTag(LogView.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Any UI setup failure is logged, and the activity stays open.
		try{
		
		setTheme(R.style.CustomTitleTheme);
		
		super.onCreate(savedInstanceState);
		
		// permitAll keeps a socket opened on the main thread from raising a
		// NetworkOnMainThreadException; onResume runs GetLog on a thread of its own.
		StrictMode.ThreadPolicy policy =
                new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.logview);
		
		Window window = getWindow();
		// setFeatureInt must run after setContentView, and FEATURE_CUSTOM_TITLE must be requested
		// before it.
		window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		TextView title =(TextView)findViewById(R.id.Titletext);
		title.setText(R.string.qishiwangdun);
		
		Button backbtn = (Button)findViewById(R.id.TitleBackBtn);
		backbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button morebtn = (Button)findViewById(R.id.TitleMoreBtn);
		morebtn.setVisibility(View.INVISIBLE);
		
		} catch (Exception e) {
			Log.e(TAG, getString(R.string.initUiFailed), e);
		}
	}
	
	@Override
	  protected void onResume() {
		super.onResume();
		
		final TextView tv = ((TextView) findViewById(R.id.txt_log));
		// Each exchange can wait up to 5 s on the proxy, so they run off the UI thread.
		new Thread(new Runnable() {
			public void run() {
				String log = " ";
				String res = GetLog("gbk");
				// A 404 means the proxy rejected the request, so the active APN name is shown. On
				// a 200, the gbk, utf8 and big5 logs are joined in that order.
				if(res != null && res.equalsIgnoreCase("HTTP/1.1 404 ") )
				{
					String apn =Utils.getActiveAPNFullTypeName(LogView.this);
					log = getString(R.string.incorrectSetting)+apn+getString(R.string.theProxy);
				}else if(res == null )
				{
					log = getString(R.string.accessServiceError);
				}else
				{
					if(res != null) log = " " + res;
					
					res = GetLog("utf8");
					if(res != null) log+= res;
					
					res = GetLog("big5");
					if(res != null) log+= res;
				}

				final String text = log;
				runOnUiThread(new Runnable() {
					public void run() {
						// The body is rendered as HTML, which is why an empty body comes back as
						// "<br/>".
						tv.setText(Html.fromHtml(text));
					}
				});
			}
		}).start();
	}
	
	// 设定查询的语言，然后发现是正常网页则查询所有的log
	public String GetLog(String pagecode)
	{
		// Returns the body after the headers on a 200, the status line on a 404, and null for
		// anything else or any I/O error.
		String response = "";
		Socket tunnel = new Socket();
		try{
			// The 5 s limit applies to the connect and to each read. A read timeout surfaces as an
			// IOException and yields null.
			tunnel.setSoTimeout(AngelaDefine.TCP_TIMEOUT);
			tunnel.connect(new InetSocketAddress(AngelaDefine.SERVER_IP, AngelaDefine.PORT_DEFAULT), AngelaDefine.TCP_TIMEOUT);

			DataInputStream in = new DataInputStream(tunnel.getInputStream());
			DataOutputStream out = new DataOutputStream(tunnel.getOutputStream());
			
			// The request line carries an absolute URL because it is sent to the local proxy, not
			// to the host.
			out.writeBytes("GET https://www.vendor.example/showlog-"+pagecode+" HTTP/1.1\r\n" +
					"Host: www.vendor.example\r\n" +
					"User-Agent: ExampleAgent\r\n" +
					"\r\n");

			final int BUFF_LEN = 2048;
			int read = 0;
			byte[] buffer = new byte[BUFF_LEN];
			// the whole body is decoded at once, so no character is split between two reads
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			do {
				for (int i = 0; i < BUFF_LEN; i++) {
					buffer[i] = 0;
				}

				// The loop ends only at end of stream, so the server must close the connection.
				// Reading at most 2046 bytes leaves the last two bytes zero.
				read = in.read(buffer, 0, BUFF_LEN-2);
				
				// data length is up to the first zero byte
				int maxLen = 0;
				for (int i = 0; i < BUFF_LEN; i++) {
					if (buffer[i] == 0)
						break;
					else
						maxLen++;
				}
				
				if(read > 0)
				{
					
					body.write(buffer, 0, maxLen);
				}
			
			} while(read!=-1);
			response = body.toString(pagecode);
			
			in.close();
			out.close();
			tunnel.close();
			
			
			if(response.startsWith("HTTP/1.1 404 "))
			{
				return "HTTP/1.1 404 ";
			}else
			{
				if(response.startsWith("HTTP/1.1 200 "))
				{
					// Headers end at the first blank line. For example, "HTTP/1.1 200 OK\r\n\r\n"
					// has length 19 and pos 15, so pos is not below length-4 and the body is
					// empty.
					int pos = response.indexOf("\r\n\r\n");
					if(pos == -1) 
					{
						return null;
					}else if(pos < response.length()-4)
					{
						return response.substring(pos+4);
					}else
					{
						return "<br/>";
					}
				
				}else
				{
					return null;
				}
					
			}
		}catch(UnknownHostException e)
		{
			e.printStackTrace();
		}catch(IOException e)
		{
			e.printStackTrace();
		}finally
		{
			try {
				tunnel.close();
			} catch (IOException e) {
			}
		}
		
		return null;
	}
	
	/**
	 * Performs the same exchange as GetLog but never returns null: every failure maps to a
	 * user-facing string. The body is decoded with the platform default charset and trimmed.
	 */
	public static String GetLogNumber(Context context) {
		Socket tunnel = new Socket();
		try {
			String response = "";

			tunnel.setSoTimeout(AngelaDefine.TCP_TIMEOUT);
			tunnel.connect(new InetSocketAddress(AngelaDefine.SERVER_IP, AngelaDefine.PORT_DEFAULT), AngelaDefine.TCP_TIMEOUT);

			DataInputStream in = new DataInputStream(tunnel.getInputStream());
			DataOutputStream out = new DataOutputStream(tunnel.getOutputStream());

			out.writeBytes("GET https://www.vendor.example/showlognum HTTP/1.1\r\n" + "Host: www.vendor.example\r\n" + "User-Agent: ExampleAgent\r\n"
					+ "\r\n");

			final int BUFF_LEN = 2048;
			int read = 0;
			byte[] buffer = new byte[BUFF_LEN];
			do {
				for (int i = 0; i < BUFF_LEN; i++) {
					buffer[i] = 0;
				}

				read = in.read(buffer, 0, BUFF_LEN - 2);

				int maxLen = 0;
				for (int i = 0; i < BUFF_LEN; i++) {
					if (buffer[i] == 0)
						break;
					else
						maxLen++;
				}

				if (read > 0) {

					response += new String(buffer, 0, maxLen);
				}

			} while (read != -1);

			in.close();
			out.close();
			tunnel.close();

			if (response.startsWith("HTTP/1.1 404 ")) {
				String apn = Utils.getActiveAPNFullTypeName(context);
				return context.getString(R.string.incorrectSetting)+apn + context.getString(R.string.theProxy);
			} else {
				if (response.startsWith("HTTP/1.1 200 ")) {
					int pos = response.indexOf("\r\n\r\n");
					if (pos == -1 || pos >= response.length() - 4) {
						return context.getString(R.string.incorrectServiceData);
					} else {
						return response.substring(pos + 4).trim();
					}

				} else {
					return context.getString(R.string.accessServiceError);
				}

			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				tunnel.close();
			} catch (IOException e) {
			}
		}

		return context.getString(R.string.serviceException);
	}
	
}
