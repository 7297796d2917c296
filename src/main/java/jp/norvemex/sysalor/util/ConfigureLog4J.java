/*
 * Sets up log4j to write to the path from Const.FilePath.getLogFile, creating its parent directory
 * first.
 */
package jp.norvemex.sysalor.util;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

public class ConfigureLog4J {
	public static void configure() {
		LogConfigurator logConfigurator = new LogConfigurator();
		if(!new File(new File(Const.FilePath.getLogFile()).getParent()).exists()){
			new File(new File(Const.FilePath.getLogFile()).getParent()).mkdirs();
		}
		logConfigurator.setFileName(Const.FilePath.getLogFile());
		logConfigurator.setRootLevel(Level.DEBUG);
		// The root logger records DEBUG and above, while org.apache loggers report only errors.
		logConfigurator.setLevel("org.apache", Level.ERROR);
		logConfigurator
				.setFilePattern("%d - [%p::%c::%C::%L] - %m%n");
		// The size limit is 1024 * 1024 * 1024 = 1,073,741,824 bytes.
		logConfigurator.setMaxFileSize(1024 * 1024 * 1024);
		logConfigurator.configure();

	}
}
