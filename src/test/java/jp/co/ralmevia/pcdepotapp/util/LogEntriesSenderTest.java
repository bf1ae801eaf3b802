/*
 * Checks that LogEntriesSender writes an ACRA crash report to the device log under the tag given
 * as its last constructor argument: one error-level entry holding a KEY=value line for each field.
 */
package jp.co.ralmevia.pcdepotapp.util;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.List;

import org.acra.CrashReportData;
import org.acra.ReportField;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogEntriesSenderTest {

	@Test
	public void crashReportGoesToTheLogAsKeyValueLinesAtErrorLevel() throws Exception {
		CrashReportData report = new CrashReportData();
		report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
		report.put(ReportField.APP_VERSION_CODE, "7");
		report.put(ReportField.ANDROID_VERSION, "15");
		new LogEntriesSender(RuntimeEnvironment.getApplication(), "key", "host", "crashes").send(report);

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("crashes");
		assertEquals(1, logs.size());
		assertEquals(Log.ERROR, logs.get(0).type);
		String nl = System.getProperty("line.separator");
		// The fields come out as APP_VERSION_CODE, ANDROID_VERSION, STACK_TRACE, not in the order
		// they were put, and each line ends with the system line separator.
		assertEquals("APP_VERSION_CODE=7" + nl + "ANDROID_VERSION=15" + nl
				+ "STACK_TRACE=java.lang.IllegalStateException: boom" + nl, logs.get(0).msg);
	}
}
