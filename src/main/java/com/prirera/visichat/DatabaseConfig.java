/*
 * Singleton holding the database settings read from visichat2.xml under the Red5 webapps
 * directory. Callers set appName, then call load(), which builds the path, parses the file, copies
 * the Database element's values into the public fields and, only when EnableDB is "true", has
 * SettingsManager load its settings from the database. DatabaseConnection reads these fields in
 * its constructor, so they must be filled before it is first created.
 */
package com.prirera.visichat;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class DatabaseConfig {

	private static DatabaseConfig instance = null;
	public String appName = "visichat2";
	private String configPath;
	public Boolean dbEnabled;
	public String dbType = "";
	public String dbHost = "";
	public String dbName = "";
	public String dbPort = "";
	public String dbUser = "";
	public String dbPassword = "";
	public String tablePrefix = "";
	public Boolean enabledFlag;
	private Element xmlRoot = null;

	public DatabaseConfig() {
		this.dbEnabled = false;
		this.enabledFlag = false;
		this.xmlRoot = null;
	}

	public final void load() {
		String rootDir = System.getProperty("red5.root");
		if (rootDir != null) {
			// A red5.root starting with // loses one slash, e.g. //opt/red5 becomes /opt/red5; an
			// unset property falls back to /opt/red5.
			if (rootDir.indexOf("//") == 0) {
				rootDir = rootDir.substring(1);
			}
		} else {
			rootDir = "/opt/red5";
		}
		this.configPath = rootDir + System.getProperty("file.separator") + "webapps" + System.getProperty("file.separator") + this.appName + System.getProperty("file.separator")
				+ "WEB-INF" + System.getProperty("file.separator") + "visichat2.xml";
		final DOMParser xmlParser = new DOMParser();
		try {
			xmlParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlParser.parse(this.configPath);
		} catch (Exception ex) {
			System.out.println("visichat2.xml not found or is not a valid file");
			System.exit(0);
		}
		this.xmlRoot = xmlParser.getDocument().getDocumentElement();
		this.readDatabaseConfig();
		if (this.dbEnabled) {
			SettingsManager.getInstance().loadFromDatabase();
		}
	}

	private boolean readDatabaseConfig() {
		// Only children with exactly one child node, such as a plain text element, are read;
		// unknown names are ignored, a later Database element overrides earlier values, and
		// EnableDB is on only for the exact text true.
		final NodeList databases = this.xmlRoot.getElementsByTagName("Database");
		for (int i = 0; i < databases.getLength(); ++i) {
			final NodeList data = databases.item(i).getChildNodes();
			for (int c = 0; c < data.getLength(); ++c) {
				if (data.item(c).getChildNodes().getLength() == 1) {
					final String name = data.item(c).getNodeName();
					final String value = data.item(c).getChildNodes().item(0).getNodeValue();
					if (name == "EnableDB") {
						if (value.equals("true")) {
							this.dbEnabled = true;
						} else {
							this.dbEnabled = false;
						}
					}
					if (name == "Dbtype") {
						this.dbType = value;
					}
					if (name == "Dbhost") {
						this.dbHost = value;
					}
					if (name == "Dbname") {
						this.dbName = value;
					}
					if (name == "Dbport") {
						this.dbPort = value;
					}
					if (name == "Dbuser") {
						this.dbUser = value;
					}
					if (name == "Dbpass") {
						this.dbPassword = value;
					}
					if (name == "prefix") {
						this.tablePrefix = value;
					}
				}
			}
		}
		return true;
	}

	static DatabaseConfig getInstance() {
		if (DatabaseConfig.instance == null) {
			DatabaseConfig.instance = new DatabaseConfig();
		}
		return DatabaseConfig.instance;
	}
}
