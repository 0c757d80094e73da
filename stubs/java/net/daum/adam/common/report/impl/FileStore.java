// Stand-in for the ad SDK's report store: one report per file in the app's private storage, as
// java.util.Properties XML.
package net.daum.adam.common.report.impl;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

public class FileStore {
	private final File dir;

	public FileStore(Context context) {
		this.dir = context.getFilesDir();
	}

	public void save(CrashReport report, String name) {
		Properties properties = new Properties();
		for (Map.Entry<ReportKey, String> entry : report.entrySet()) {
			properties.setProperty(entry.getKey().name(), entry.getValue());
		}
		try {
			OutputStream out = new FileOutputStream(new File(dir, name));
			properties.storeToXML(out, null);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null when no report was saved under the name or it cannot be read.
	 */
	public CrashReport load(String name) {
		File file = new File(dir, name);
		if (!file.exists()) {
			return null;
		}
		try {
			Properties properties = new Properties();
			InputStream in = new FileInputStream(file);
			properties.loadFromXML(in);
			in.close();
			CrashReport report = new CrashReport();
			for (String key : properties.stringPropertyNames()) {
				report.put(ReportKey.valueOf(key), properties.getProperty(key));
			}
			return report;
		} catch (Exception e) {
			return null;
		}
	}

	public void delete(String name) {
		new File(dir, name).delete();
	}
}
