/*
 * Singleton that keeps one shared JDBC connection to the database described by DatabaseConfig. The
 * constructor reads the config once, loading the MySQL or SQL Server driver and building the URL;
 * any other dbType leaves the URL empty. getConnection opens the connection lazily and reopens it
 * when found closed, only while dbEnabled is set, and returns null while none is open. For MySQL
 * the session character set is set right after each connect and can be switched later through
 * setLatin1 and setUtf8.
 */
package com.prirera.visichat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class DatabaseConnection {

	private static DatabaseConnection instance;
	private DatabaseConfig config;
	private Connection con;
	private String jdbcUrl;
	private String charset;
	private String collation;

	public DatabaseConnection() {
		this.jdbcUrl = "";
		this.charset = "utf8";
		this.collation = "utf8_general_ci";
		this.config = DatabaseConfig.getInstance();
		if (this.config.dbType.equals("mysql")) {
			try {
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				if (this.config.dbPort.trim().length() == 0) {
					this.jdbcUrl = "jdbc:mysql://" + this.config.dbHost + "/" + this.config.dbName + "?useUnicode=true&characterEncoding=" + this.charset + "&connectionCollation="
							+ this.collation;
				} else {
					this.jdbcUrl = "jdbc:mysql://" + this.config.dbHost + ":" + this.config.dbPort + "/" + this.config.dbName + "?useUnicode=true&characterEncoding=" + this.charset
							+ "&connectionCollation=" + this.collation;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (this.config.dbType.equals("mssql")) {
			try {
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
				// SQL Server takes the credentials inside the URL
				if (this.config.dbPort.equals("")) {
					this.jdbcUrl = "jdbc:sqlserver://" + this.config.dbHost + ";databasename=" + this.config.dbName + ";user=" + this.config.dbUser + ";password=" + this.config.dbPassword
							+ ";";
				} else {
					this.jdbcUrl = "jdbc:sqlserver://" + this.config.dbHost + ":" + this.config.dbPort + ";databasename=" + this.config.dbName + ";user=" + this.config.dbUser + ";password="
							+ this.config.dbPassword + ";";
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized so concurrent callers share one connection instead of each opening their own.
	 */
	public final synchronized Connection getConnection() {
		if (this.config.dbEnabled) {
			if (this.con == null) {
				if (this.config.dbType.equals("mysql")) {
					this.connectWithCredentials();
				}
				if (this.config.dbType.equals("mssql")) {
					this.connectWithoutCredentials();
				}
			} else {
				// A closed connection is replaced by a new one; if isClosed itself throws, the
				// error is printed and the old object is returned.
				try {
					if (this.con.isClosed()) {
						if (this.config.dbType.equals("mysql")) {
							this.connectWithCredentials();
						}
						if (this.config.dbType.equals("mssql")) {
							this.connectWithoutCredentials();
						}
					}
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
		}
		return this.con;
	}

	private void connectWithoutCredentials() {
		try {
			this.con = DriverManager.getConnection(this.jdbcUrl);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		this.setNames(this.charset);
	}

	/**
	 * MySQL passes user and password separately here, whereas the SQL Server path carries them in
	 * the URL.
	 */
	private void connectWithCredentials() {
		try {
			this.con = DriverManager.getConnection(this.jdbcUrl, this.config.dbUser, this.config.dbPassword);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		this.setNames(this.charset);
	}

	/**
	 * Runs only for MySQL; on the shared connection the chosen charset stays in effect for every
	 * later caller until switched again.
	 */
	private void setNames(final String cs) {
		if (this.config.dbType.equals("mysql")) {
			try {
				final PreparedStatement stmt = this.con.prepareStatement("set names " + cs);
				stmt.executeUpdate();
				stmt.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	public final void setLatin1() {
		this.setNames("latin1");
	}

	public final void setUtf8() {
		this.setNames("utf8");
	}

	public static synchronized DatabaseConnection getInstance() {
		if (DatabaseConnection.instance == null) {
			DatabaseConnection.instance = new DatabaseConnection();
		}
		return DatabaseConnection.instance;
	}
}
