package fr.lordania.tools;

import java.io.File;

/**
 * The program's home directory, holding resources/fr/... and docs/: the system property
 * marsatag.home when set, else the working directory.
 */
public final class MarsaTagHome {

	public static final String HOME_PROPERTY = "marsatag.home";

	private MarsaTagHome() {
	}

	public static File getMarsaTagHome() {
		String home = System.getProperty(HOME_PROPERTY);
		if (home == null || home.isEmpty())
			home = System.getProperty("user.dir");
		return new File(home);
	}
}
