package com.prirera.visichat;

import java.util.HashMap;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Singleton with the Database settings read from WEB-INF/visichat2.xml under the webapp folder
 * named appName.
 */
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
	private SettingsManager settings;

	public DatabaseConfig() {
		this.dbEnabled = false;
		this.enabledFlag = false;
		this.xmlRoot = null;
		new HashMap<>();
	}

	public final void load() {
		// If red5.root is unset, /opt/red5 is used. A leading "//" loses one slash.
		String rootDir = System.getProperty("red5.root");
		if (rootDir != null) {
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
			// External entities are turned off before parsing, so the file cannot pull in outside
			// content.
			xmlParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlParser.parse(this.configPath);
		} catch (Exception ex) {
			System.out.println("visichat2.xml not found or is not a valid file");
			System.exit(0);
		}
		this.xmlRoot = xmlParser.getDocument().getDocumentElement();
		this.readDatabaseConfig();
		// Settings come from the database only when EnableDB is "true".
		if (this.dbEnabled) {
			(this.settings = SettingsManager.getInstance()).loadFromDatabase();
		}
	}

	private boolean readDatabaseConfig() {
		final NodeList root = this.xmlRoot.getElementsByTagName("Database");
		for (int i = 0; i < root.getLength(); ++i) {
			final Element act = (Element) root.item(i);
			final NodeList data = act.getChildNodes();
			for (int c = 0; c < data.getLength(); ++c) {
				// Only child elements with exactly one child node, the text value, are read. Empty
				// or nested elements are skipped.
				if (data.item(c).getChildNodes().getLength() == 1) {
					final String actname = data.item(c).getNodeName();
					final String actvalue = data.item(c).getChildNodes().item(0).getNodeValue();
					if (actname == "EnableDB") {
						// Any value other than exactly "true" disables the database. A later
						// Database block overrides an earlier one.
						if (actvalue.equals("true")) {
							this.dbEnabled = true;
						} else {
							this.dbEnabled = false;
						}
					}
					if (actname == "Dbtype") {
						this.dbType = actvalue;
					}
					if (actname == "Dbhost") {
						this.dbHost = actvalue;
					}
					if (actname == "Dbname") {
						this.dbName = actvalue;
					}
					if (actname == "Dbport") {
						this.dbPort = actvalue;
					}
					if (actname == "Dbuser") {
						this.dbUser = actvalue;
					}
					if (actname == "Dbpass") {
						this.dbPassword = actvalue;
					}
					if (actname == "prefix") {
						this.tablePrefix = actvalue;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Created on first call, without locking.
	 */
	static DatabaseConfig getInstance() {
		if (DatabaseConfig.instance == null) {
			DatabaseConfig.instance = new DatabaseConfig();
		}
		return DatabaseConfig.instance;
	}
}
