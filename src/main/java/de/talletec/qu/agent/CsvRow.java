/*
 * Contract for a row that renders itself as CSV text.
 */
package de.talletec.qu.agent;

interface CsvRow {
	public String toCsv();
}
