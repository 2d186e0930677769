/*
 * Stand-in for the outside validation framework (package dec): a validator's database access,
 * the main connection opened from the setting urlDB, autocommit off.
 */
package dec;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DECDbAccessRoot {
	protected Connection _con = conectare("urlDB");

	protected static Connection conectare(String setare) {
		try {
			Connection con = DriverManager.getConnection(Params.getProperty(setare));
			con.setAutoCommit(false);
			return con;
		} catch (SQLException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public Connection getConnection() {
		return _con;
	}
}
