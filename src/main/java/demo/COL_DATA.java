package demo;

/**
 * The columns of the window's tag table, in the order it appends them.
 */
public enum COL_DATA {
	COL_DATA_PC, COL_DATA_EPC, COL_DATA_RSSI, COL_DATA_SESSION, COL_DATA_DATA
}
