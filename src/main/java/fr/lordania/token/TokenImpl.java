/*
 * Token defined by start and end offsets into a reference string. string() extracts that span from
 * the reference on each call instead of storing the substring.
 */
package fr.lordania.token;

import fr.lordania.tools.FixedOffset;
import fr.lordania.tools.Offset;
import fr.lordania.tools.Offsets;

public class TokenImpl extends FixedOffset implements Token, Offset {

	private final String _refString;
	
	public TokenImpl(String refString, int start,int end) {
		super(start,end);
		_refString=refString;	}
	public TokenImpl(final String refString, final Offset offset) {
		super(offset);
		_refString=refString;	}
	
	@Override
	public String string() {return Offsets.substring(_refString,this);	}

}
