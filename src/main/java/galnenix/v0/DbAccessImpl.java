/*
 * Writes a declaration's records through two JDBC connections: the inherited main one and a second
 * one that connectDB2 opens from the setting urlDB2. connectDB2 must run first, since it also sets
 * _decId, which every insert and update uses. The same a4200 header row goes to each connection
 * through insertMReg and insertMRegCon2. verificari reads the device's amef row into the
 * validator, and validariFinale sets the final states. endDeclaratie commits or rolls back both
 * connections and closes them; elsewhere, SQL failures are rethrown as IllegalStateException.
 */
package galnenix.v0;

import dec.DECDbAccessRoot;
import dec.LogTrace;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Database mode: the declaration's header in both databases, the device's certificates, the final states. */
class DbAccessImpl extends DECDbAccessRoot {

	/**
	 * Null until connectDB2 runs; endDeclaratie skips it then.
	 */
	private Connection _con2;
	private long _decId;

	void connectDB2(long decId, int option, String tipAmef) {
		_decId = decId;
		_con2 = conectare("urlDB2");
	}

	void insertMReg(MReg mReg) {
		insert(_con, mReg);
	}

	void insertMRegCon2(MReg mReg) {
		insert(_con2, mReg);
	}

	private void insert(Connection con, MReg mReg) {
		// The values are bound in the order of the columns; the year, month and Z numbers go in as
		// the long values MReg parsed.
		executa(con, "insert into a4200(id_dec, nui, cif, an, luna, id_m, nr_rap_i, nr_rap_f, tip_amef, id_data) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				_decId, mReg._nui, mReg._cif, mReg._an_f, mReg._luna_f, mReg._idM, mReg._nrRapI_f, mReg._nrRapF_f,
				mReg._tip_amef, mReg._idData);
	}

	// hands the validator the device's certificates and its own error mask, null when absent
	void verificari(MReg mReg, ValidatorImpl validator) {
		try (PreparedStatement ps = _con.prepareStatement("select cert_princ, cert_prec, tratare_erori from amef where nui = ?")) {
			ps.setString(1, mReg._nui);
			ResultSet rs = ps.executeQuery();
			// When no amef row exists for the NUI, all three validator fields become null.
			boolean gasit = rs.next();
			validator._certPrinc = flux(gasit ? rs.getBytes(1) : null);
			validator._certPrec = flux(gasit ? rs.getBytes(2) : null);
			validator._tratareEroareSemnatura = gasit ? rs.getString(3) : null;
		} catch (SQLException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static ByteArrayInputStream flux(byte[] date) {
		return date == null ? null : new ByteArrayInputStream(date);
	}

	// "X": no day was registered
	void validariFinale(String idMsj) {
		// "X" updates the declaration row; any other idMsj must be numeric, or parseLong throws
		// NumberFormatException.
		if (idMsj.equals("X"))
			executa(_con, "update a4200 set stare = 'X' where id_dec = ?", _decId);
		else
			executa(_con, "update zile set stare = 'F' where id_msj = ?", Long.parseLong(idMsj));
	}

	private static void executa(Connection con, String sql, Object... valori) {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			// JDBC parameters are 1-based, so value i goes to placeholder i + 1.
			for (int i = 0; i < valori.length; i++)
				ps.setObject(i + 1, valori[i]);
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new IllegalStateException(ex);
		}
	}

	// 0 commits both connections, any other value rolls back; both are closed
	void endDeclaratie(int val) {
		for (Connection con : new Connection[] { _con, _con2 }) {
			if (con == null)
				continue;
			try {
				if (val == 0)
					con.commit();
				else
					con.rollback();
				con.close();
			} catch (SQLException ex) {
				// A failure is only logged, so the loop still commits or rolls back and closes the
				// other connection.
				LogTrace.log(ex.toString(), 2);
			}
		}
	}
}
