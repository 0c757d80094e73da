/*
 * Holds one process-wide reporter that, once initialized with a Context, keeps session info and a
 * file store, then sends crash reports as URL-encoded form POSTs to the report URL taken from
 * AdCommon. sendReport checks connectivity and, when handed null, loads the report saved in
 * crash_info.xml and deletes that file. It then posts on a background thread. A post that gets a
 * non-200 status or throws is written back through saveReport, so a later sendReport can retry it.
 * initialize must succeed first: sendReport, saveReport and initNativeHandler depend on the
 * context and file store it sets.
 */
package net.daum.adam.common.report.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Time;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.EnumMap;
import java.util.Map;

import net.daum.adam.common.report.impl.n.NativeCrashHandler;
import net.daum.adam.common.report.impl.n.NativeLibraryLoader;
import net.daum.adam.publisher.impl.AdCommon;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

/**
 * 리포트를 하는 컨트롤 클래스 <br/>수집된 정보를 특정 URL로 전송하는 역할을 담당한다.
 * 
 */
public final class CrashReporter {
	/**
	 * Copied once when the class loads, so a later change to AdCommon.reportUrl is not seen here.
	 */
	private static final String reportUrl = AdCommon.reportUrl;

	/**
	 * Builds the form body from every entry except REFERER, in the EnumMap's key order, which is
	 * the enum declaration order. Keys are the lowercased enum names and null values become empty
	 * strings; e.g. entries SERVICE="a b" and REFERER="r" give "service=a+b".
	 */
	private static String encodeParams(EnumMap<ReportKey, String> parameters) throws UnsupportedEncodingException {
		StringBuilder encodedParams = new StringBuilder();
		for (Map.Entry<ReportKey, String> param : parameters.entrySet()) {
			// 리포트에서 Referer는 제외한다.
			if (param.getKey() == ReportKey.REFERER) {
				continue;
			}
			// The separator is added before every pair but the first, so a skipped REFERER entry
			// never leaves a stray '&'.
			if (encodedParams.length() != 0)
				encodedParams.append('&');
			String key = param.getKey().toString().toLowerCase();
			String value = param.getValue() == null ? "" : param.getValue();
			encodedParams.append(URLEncoder.encode(key, "UTF-8"));
			encodedParams.append('=');
			encodedParams.append(URLEncoder.encode(value, "UTF-8"));
		}
		return encodedParams.toString();
	}

	/**
	 * Created eagerly; all the state below belongs to this single instance.
	 */
	private static final CrashReporter instance = new CrashReporter();

	private Context context;

	/**
	 * Set only after context, session info and file store are all assigned, so a null context
	 * leaves the reporter uninitialized and a later call can try again.
	 */
	private boolean initialized = false;

	/**
	 * Created at most once, by initNativeHandler.
	 */
	private NativeCrashHandler nativeHandler = null;

	private SessionInfo sessionInfo = null;

	private FileStore fileStore = null;
	
	public static CrashReporter getInstance() {
		return instance;
	}

	/**
	 * Repeat calls after success do nothing. The do/while(false) block lets a null context break
	 * out before any field is set, and the session start time is taken at the first successful
	 * call.
	 */
	public void initialize(final Context context) {
		if(initialized) return;
		do {
			if (context == null) break;
			this.context = context;

			Time currentTime = new Time();
			currentTime.setToNow();
			this.sessionInfo = new SessionInfo(this.context, currentTime);
			
			this.fileStore = new FileStore(context);

			this.initialized = true;
		} while(false);
	}
	
	/**
	 * Does nothing without a connected network, so a saved report stays on disk for a later call.
	 * For a null argument the saved file is deleted right after loading, before sending, so only
	 * postReport's save keeps a failed report. A report without a SERVICE value is neither sent
	 * nor saved.
	 */
	public void sendReport(CrashReport crashReport) {
		// 접속 여부 검사
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

		if ((activeNetwork != null) && activeNetwork.isConnected()) {
			if(crashReport == null) {
				// null이면 파일로부터 로드
				crashReport = fileStore.load("crash_info.xml");
				if (crashReport == null) return;
				// 파일에서 데이터를 가져온 후에 반드시 삭제한다.
				fileStore.delete("crash_info.xml");
            }
			
			// Copied into a final local so the anonymous Runnable can capture it.
			final CrashReport reportCopy = crashReport;
			if(reportCopy.getParam(ReportKey.SERVICE) == null) return;
			
			// Report 전송
			new Thread(new Runnable() {
				@Override
				public void run() {
					postReport(reportCopy);
				}
            }, "CrashReportSender").start();
		}
	}

	/**
	 * Runs on the sender thread and returns at once unless AdCommon.reportEnabled is set; in that
	 * case the report is neither sent nor saved.
	 */
	private static void postReport(CrashReport report) {
		// AdCommon 에서 전송여부를 판별한다.
		if(!AdCommon.reportEnabled) {
			return;
		}

		// Socket and connection timeouts are both 3000 ms. Any throwable, including a timeout or
		// an encoding error, is caught below and the report is saved for retry.
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			client.getParams()
				.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 3000)
				.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 3000);
			
			HttpPost httpPost = new HttpPost(reportUrl);
			httpPost.setHeader("User-Agent", "Android");
			httpPost.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,*/*;q=0.5");
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

			String params = encodeParams(report);

			StringEntity entity = new StringEntity(params, HTTP.UTF_8);
			httpPost.setEntity(entity);

			// REFERER travels as an HTTP header instead of in the body, which is why encodeParams
			// skips it.
			if (report.getParam(ReportKey.REFERER) != null) {
				httpPost.setHeader(new BasicHeader("REFERER", report.getParam(ReportKey.REFERER)));
			}

			HttpResponse response = client.execute(httpPost);
			StatusLine st = response.getStatusLine();

			// Only 200 counts as delivered; any other status, even another 2xx, stores the report
			// for the next sendReport.
			if (st.getStatusCode() != HttpURLConnection.HTTP_OK) {
				CrashReporter.getInstance().saveReport(report);
			}
			client.getConnectionManager().shutdown();
		} catch(Throwable e) {
			// 전송 실패: 다음에 다시 보내도록 저장한다.
			CrashReporter.getInstance().saveReport(report);
		}
	}
	
	/**
	 * Stops the ReportManager with the stored context; it is a no-op before initialize.
	 */
	public void shutdown() {
		if(!initialized) return;
		ReportManager.getInstance().stop(context);
	}

	/**
	 * Every save targets the same crash_info.xml name that sendReport loads and deletes. A report
	 * without SERVICE is not saved, matching the check in sendReport.
	 */
	public void saveReport(CrashReport report) {
		if(report.get(ReportKey.SERVICE) == null) return;
		fileStore.save(report, "crash_info.xml");
    }
	
	/**
	 * Requires initialize first. A NativeCrashHandler is created and started only when a native
	 * library loaded, and repeated calls never start a second one.
	 */
	public void initNativeHandler() {
		if(!initialized) return;
		
		// 네이티브 라이브러리 로딩
		NativeLibraryLoader.loadLibraries();
		// 네이티브 라이브러리의 로딩상태 확인
		if(!NativeLibraryLoader.isLoaded()) return;
		
		// 핸들러 생성
		if(this.nativeHandler == null) {
			this.nativeHandler = new NativeCrashHandler();
			this.nativeHandler.start();
		}
	} 

	/**
	 * Null until initialize succeeds.
	 */
	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}
}
