/* Stand-in for the jazzlib inflater's exception: bad deflate data. */
package jazzlib;

public class DataFormatException extends Exception {
	public DataFormatException(String s) {
		super(s);
	}
}
