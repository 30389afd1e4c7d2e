/*
 * Runs one HTTPS GET off the main thread and hands the body, parsed as a JSON object, to an
 * OnFinishListener in onPostExecute. The result is null when the request or the parse failed. A
 * static routine rebuilds an eight-character string from the first and last four characters of its
 * input by shifting each one through digits and letters.
 */
package dvt.com.router.api2.wxapi;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdConnect extends AsyncTask<String, Void, JSONObject>
{
	private final String TAG = ThirdConnect.class.getSimpleName();
	private OnFinishListener onFinishListener = null;
	private Exception exception = null;
	public ThirdConnect()
	{
		super();
	}
	
	@Override
	protected JSONObject doInBackground(String... urls)
	{
		JSONObject result = null;
		InputStream is = null;
		BufferedReader br = null;
		StringBuffer sb = new StringBuffer();
		HttpsURLConnection httpUrlConn = null;
		// Only the first URL is used. It must be https, because any other connection type fails
		// the cast below with a ClassCastException that the catch does not handle.
		String requestUrl = urls[0];
		try
		{
			URL url = new URL(requestUrl);
			httpUrlConn = (HttpsURLConnection) url.openConnection();
			httpUrlConn.setDoOutput(true);
			httpUrlConn.setDoInput(true);
			httpUrlConn.setUseCaches(false);
			// 设置请求方式（GET/POST）
			httpUrlConn.setRequestMethod("GET");
			httpUrlConn.connect();
			is = httpUrlConn.getInputStream();
			br = new BufferedReader(new InputStreamReader(is, "utf-8"));
			String temp;
			while ((temp = br.readLine()) != null)
			{
				sb.append(temp);
			}
			// A body that is valid JSON but not an object, such as an array, throws JSONException
			// and leaves result null.
			result = new JSONObject(String.valueOf(sb));
			Log.i(TAG, "Response " + result);
		}
		catch (IOException | JSONException e)
		{
			exception = e;
			Log.e(TAG, e.toString());
		}
		finally
		{
			try
			{
				if (br != null)
				{
					br.close();
				}
				if (is != null)
				{
					is.close();
				}
				// 释放资源
				if (httpUrlConn != null)
				{
					httpUrlConn.disconnect();
				}
			} catch (IOException e)
			{
				// A close failure overwrites exception even after a good parse, so the listener
				// may receive both a result and an exception.
				exception = e;
				Log.e(TAG, e.toString());
			}
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(JSONObject jsonObject)
	{
		super.onPostExecute(jsonObject);
		// If no listener is set before the task finishes, the result is dropped.
		if (onFinishListener != null)
		{
			onFinishListener.onFinish(jsonObject, exception);
		}
	}
	
	public void setOnFinishListener(OnFinishListener onFinishListener)
	{
		this.onFinishListener = onFinishListener;
	}
	
	public static String deCodePassword(String securityStr)
	{
		// The input needs at least four characters or substring throws. Below eight characters the
		// head and tail overlap, and any characters between them are never used.
		String head = securityStr.substring(0, 4);
		String end = securityStr.substring(securityStr.length() - 4, securityStr.length());
		List<Character> headList = new ArrayList<>();
		List<Character> endList = new ArrayList<>();
		for (int i = 0; i < head.length(); i++)
		{
			headList.add(head.charAt(i));
		}
		for (int i = 0; i < head.length(); i++)
		{
			endList.add(end.charAt(i));
		}

		StringBuilder originalPassword = new StringBuilder();
		for (Character ch : headList)
		{
			// Head characters are shifted forward five places and tail characters backward five
			// places.
			originalPassword.append(asciiDeCode(ch, true));
		}
		for (char ch : endList)
		{
			originalPassword.append(asciiDeCode(ch, false));
		}

		return  originalPassword.toString();
	}

	private static String asciiDeCode(char value, boolean head)
	{
		int asciiValue = (int) value;
		if (head)
		{
			// The forward shift cycles digits into upper case, upper case into lower case and
			// lower case back into digits. '7' becomes 'C' (57-55=2, 5-2+64=67) and 'y' becomes
			// '3' (122-121=1, 5-1+47=51). Characters in the gaps get fixed values: below '0' gives
			// '4', between '9' and 'A' gives 'E', and between 'Z' and 'a' gives 'e'.
			if (asciiValue <= 57)
			{
				if (asciiValue < 48)
				{
					asciiValue = 52;
				}
				else if ((asciiValue + 5) > 57)
				{
					int tmpInt = 57 - asciiValue;
					tmpInt = 5 - tmpInt + 64;
					asciiValue = tmpInt;
				}
				else
				{
					asciiValue += 5;
				}
			}
			else if (asciiValue > 57 && asciiValue <= 90)
			{
				if (asciiValue < 65)
				{
					asciiValue = 69;
				}
				else if (asciiValue + 5 > 90)
				{
					int tmpInt = 90 - asciiValue;
					tmpInt = 5 - tmpInt + 97;
					asciiValue = tmpInt;
				}
				else
				{
					asciiValue += 5;
				}
			}
			else
			{
				if (asciiValue < 97)
				{
					asciiValue = 101;
				}
				else if (asciiValue + 5 > 122)
				{
					int tmpInt = 122 - asciiValue;
					tmpInt = 5 - tmpInt + 47;
					asciiValue = tmpInt;
				}
				else
				{
					asciiValue += 5;
				}
			}
		}
		else
		{
			// The backward shift cycles the other way. '0' becomes 'v' (5-0=5, 123-5=118), 'A'
			// becomes '5' and 'a' becomes 'V'. Gap characters map to 'v', '5' and 'V'.
			if (asciiValue <= 57)
			{
				if (asciiValue < 48)
				{
					asciiValue = 118;

				}
				else if ((asciiValue - 5) < 48)
				{
					asciiValue = 5 - (asciiValue - 48);
					asciiValue = 123 - asciiValue;
				}
				else
				{
					asciiValue -= 5;
				}
			}
			else if (asciiValue > 57 && asciiValue <= 90)
			{
				if (asciiValue < 65)
				{
					asciiValue = 53;
				}
				else if ((asciiValue - 5) < 65)
				{
					asciiValue = 5 - (asciiValue - 65);
					asciiValue = 58 - asciiValue;
				}
				else
				{
					asciiValue -= 5;
				}
			}
			else
			{
				if (asciiValue < 97)
				{
					asciiValue = 86;
				}
				else if ((asciiValue - 5) < 97)
				{
					asciiValue = 5 - (asciiValue - 97);
					asciiValue = 91 - asciiValue;
				}
				else
				{
					asciiValue -= 5;
				}
			}
		}
		return Character.toString((char) asciiValue);
	}
}
