/*
 * Installs itself as the process-wide default handler for uncaught exceptions and keeps the
 * handler it replaced. On a crash with a non-null throwable it collects the app version and Build
 * fields into a shared map and shows a Toast from a new looper thread. It then builds a report
 * from the game chapter, the current action, the device lines and the stack traces, and saves it
 * under "errordetial" in the "User" preferences. The report is uploaded on a background thread,
 * and a reply whose result is "success" overwrites the saved text with "success". sendStoredError
 * resends a saved report that has not been marked that way. init must run first, because
 * handleCrash and the preference writes use the stored context.
 */
package com.by122006.jeweltd;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.by122006.jeweltd.tools.Md5Util;
import com.by122006.jeweltd.view.Game;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CrashHandler implements UncaughtExceptionHandler {
	/**
	 * Lazily created by the first getInstance call and shared after that.
	 */
	private static CrashHandler instance;

	// 系统默认UncaughtException处理类
	private UncaughtExceptionHandler defaultHandler;
	// 程序的Context对象
	private Context context;
	// 用来存储设备信息
	private Map<String, String> deviceInfo = new HashMap<String, String>();

	// 日期格式
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	/** 保证只有一个CrashHandler实例 */
	private CrashHandler() {
	}

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	/**
	 * 初始化
	 *
	 * @param context
	 */
	public void init(Context context) {
		this.context = context;
		// The old default must be read before this handler replaces it; in the other order,
		// defaultHandler would be this object and delegating to it would call back into itself.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleCrash returns false only for a null throwable, so the saved default handler runs
		// only then, and only if one existed. In every other case a new thread waits 2000 ms and
		// then kills the process, which leaves the toast and upload threads that time to run.
		if (!handleCrash(ex) && defaultHandler != null) {
			// 如果自定义的没有处理则让系统默认的异常处理器来处理
			defaultHandler.uncaughtException(thread, ex);
		} else {
			// 延时后退出进程
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					MyApplication.getInstance().exitProcess();
				}
			}).start();
		}
	}

	/**
	 * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
	 *
	 * @param throwable
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleCrash(final Throwable throwable) {
		if (throwable == null) {
			return false;
		}
		// Needs the context set by init; before init this call fails on a null context.
		collectDeviceInfo(context);

		// 使用Toast来显示异常信息
		new Thread() {
			@Override
			public void run() {
				// Toast needs a Looper on the thread that shows it, so this worker prepares one;
				// loop() then blocks and keeps the toast alive, since nothing quits the looper.
				Looper.prepare();
				Toast.makeText(context,
						"很抱歉,程序出现异常.\n将在发送错误报告后退出.\n" + (throwable == null ? "未知错误" : throwable.getMessage()), Toast.LENGTH_SHORT).show();

				Looper.loop();
			}
		}.start();
		// 保存并上报错误报告
		reportCrash(throwable);

		return true;
	}

	/**
	 * 收集设备参数信息
	 *
	 * @param ctx
	 */
	public void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				// A missing versionName is stored as the literal text "null".
				String versionName = pi.versionName == null ? "null" : pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
			}
		} catch (NameNotFoundException e) {
			Log.e("CrashHandler", "an error occured when collect package info", e);
		}

		// Reads each static field declared on Build reflectively; get(null) works for static
		// fields. A field that fails, for example one whose value is null so toString throws, is
		// logged and skipped, and the loop continues.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get(null).toString());
				Log.d("CrashHandler", field.getName() + " : " + field.get(null));
			} catch (Exception e) {
				Log.e("CrashHandler", "an error occured when collect crash info", e);
			}
		}
	}

	/**
	 * 保存错误信息并提交到服务器
	 */
	private void reportCrash(final Throwable ex) {
		// Fallback text that is stored and sent if building the full report throws. An example is
		// GameState.thisAction outside 0–2, which makes the action array lookup throw.
		String detail = "第？关  ；\n" + "未知错误";
		try {
			StringBuffer sb = new StringBuffer();
			try {
				// One "key=value" line per collected entry; HashMap gives no fixed order.
				for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					sb.append(key + "=" + value + "\n");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			// Walks the getCause chain until null and appends each cause's trace to the same
			// writer.
			Throwable cause = ex.getCause();
			// 循环着把所有的异常信息写入writer中
			while (cause != null) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}
			// Closing flushes the PrintWriter into the StringWriter before toString reads it.
			printWriter.close();
			String result = writer.toString();
			sb.append(result);
			Log.e("error", "" + sb.toString());
			// For example, chapter 3 with thisAction 1 gives "第3关  ；选择石头" on the first line,
			// followed by the device lines and the traces.
			detail = "第" + GameState.chapter + "关  ；" + new String[] { "放置石头", "选择石头", "怪物出现" }[GameState.thisAction] + "\n"
					+ sb.toString();
		} catch (Exception e) {
		}
		// 将错误详情存入SharedPreferences
		context.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("errordetial", detail).commit();
		// The anonymous Runnable below can only capture a final variable, and detail is reassigned
		// above. The report is written to preferences before the upload starts, so it stays saved
		// for sendStoredError if the upload fails or the process dies first.
		final String message = detail;

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ApiClient.RequestParams params = new ApiClient.RequestParams();
					params.put("userid", "" + ApiClient.getToken(Game.activity));
					params.put("md5", "" + Md5Util.md5(Game.activity));
					params.put("content", message);
					JSONObject j = params.send("app_error");
					if (j != null) {
						// Only a JSON reply whose "result" is exactly "success" marks the report
						// as sent; any other reply leaves it saved.
						boolean s = "success".equals(j.optString("result"));
						if (s) {
							// 服务器成功收到提交.清除错误信息
							context.getSharedPreferences("User", Context.MODE_PRIVATE).edit()
									.putString("errordetial", "success").commit();
						}
					}
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 发送已存储的错误信息
	 */
	public void sendStoredError() {
		// An empty default means no report has ever been saved.
		String detail = context.getSharedPreferences("User", Context.MODE_PRIVATE).getString("errordetial", "");
		// An empty value or "success" means nothing is waiting to be sent.
		if (detail.length() == 0 || detail.equals("success")) {
			return;
		}
		// Unlike reportCrash, the request is made on the caller's own thread.
		ApiClient.RequestParams params = new ApiClient.RequestParams();
		params.put("userid", "" + ApiClient.getToken(Game.activity));
		params.put("md5", "" + Md5Util.md5(Game.activity));
		params.put("content", detail);
		JSONObject j = params.send("app_error");
		// A null reply or any other result keeps the report saved, so a later call retries it.
		if (j != null) {
			boolean s = "success".equals(j.optString("result"));
			if (s) {
				// 服务器成功收到提交.清除错误信息
				context.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("errordetial", "success").commit();
			}
		}
	}
}
