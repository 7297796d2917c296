/*
 * Sets up log4j to write DEBUG and above to the app's log file, creating the log folder first.
 */
package jp.norvemex.sysalor.comicviewer.util;

import java.io.File;

import org.apache.log4j.Level;

import de.mindpipe.android.logging.log4j.LogConfigurator;

public class ConfigureLog4J
{

	public static void configure(){
		LogConfigurator logConfigurator = new LogConfigurator();
		if(!new File(new File(Const.getLogFile()).getParent()).exists()){
			new File(new File(Const.getLogFile()).getParent()).mkdirs();
		}
		logConfigurator.setFileName(Const.getLogFile());
		logConfigurator.setRootLevel(Level.DEBUG);
		// Loggers under org.apache record only errors.
		logConfigurator.setLevel("org.apache", Level.ERROR);
		logConfigurator.setFilePattern("%d - [%p::%c::%C::%L] - %m%n");
		// 1024*1024*1024 bytes gives a 1 GiB cap per file.
		logConfigurator.setMaxFileSize(1024 * 1024 * 1024L);
		logConfigurator.configure();

	}

}
