/*
 * Exposes a read-only SNMP table with one row and five columns. getValue takes the row index from
 * the OID's string form and answers only for row 1. Every column returns a fixed value except
 * column 3, which reads the Networking httpPort setting on each request.
 */
package com.meldevo.pcns.snmp;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.snmp.utils.ApcTableMutable;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

public class ProtocolTable extends ApcTableMutable {

	private static Logger log = LogManager.getLogger(ProtocolTable.class);

	public ProtocolTable() {
		super(PcnsSNMPData.protocolTableEntryOID);
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_ONLY);
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_ONLY);
		addColumnType(SMIConstants.SYNTAX_OCTET_STRING, MOAccessImpl.ACCESS_READ_ONLY);
		addColumnType(SMIConstants.SYNTAX_OCTET_STRING, MOAccessImpl.ACCESS_READ_ONLY);
		addColumnType(SMIConstants.SYNTAX_INTEGER, MOAccessImpl.ACCESS_READ_ONLY);
	}

	/**
	 * This is fixed at 1 to match getValue, which answers only row 1.
	 */
	public int getRowCount() {
		return 1;
	}

	public void setValue(OID oid, int col, Variable value) {
		// read-only table, writes are ignored
	}

	public Variable getValue(OID oid, int col) {
		Variable value = null;

		try {
			// The index OID must be a single number such as "1". A dotted form like "1.2" throws
			// NumberFormatException, which this method does not catch.
			int row = Integer.valueOf(oid.toString()).intValue();
			// Any other row, and any column outside 0 to 4, leaves the value null.
			if (row == 1) {
				switch (col) {
				case 0:
					// Column 0 echoes the row index back.
					value = new Gauge32(row);
					break;
				case 1:
					value = new Gauge32(3);
					break;
				case 2:
					value = new OctetString("1.1");
					break;
				case 3:

					// If the setting cannot be converted, the catch below logs the error and the
					// method returns null.
					String httpPort = ServiceManager.getInstance().getConfigurationManager().getString("Networking",
							"httpPort");
					value = new OctetString(httpPort);
					break;
				case 4:
					value = new Gauge32(2);
					break;
				default:
					break;
				}
			}
		} catch (ConversionException e) {
			log.error("Unable to get protocol table value:" + e.getLocalizedMessage());
		}

		log.debug("getValue::::::" + oid + "," + col + "=" + value);
		return value;

	}

}
