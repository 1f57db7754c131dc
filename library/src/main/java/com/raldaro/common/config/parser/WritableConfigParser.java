/*
 * Parses a configuration token stream into a map of named values, recording each token it consumes
 * along the way. properties() is the entry point: it loops over top-level tokens and calls
 * property() for each name, and property() uses value() to pick a typed parser from the lookahead
 * token; lists, maps and pattern lists call back into value() for their elements. The overridden
 * match methods append each consumed token to mCommentPropertyList, which properties() clears
 * first, so getCommentPropertyList() afterwards reflects only the most recent parse. Runtime
 * failures while building numbers, regexps and pattern lists are rethrown with the source position
 * of the token involved, and a repeated property name or map key raises an error. The public
 * constructors use a lookahead of 3.
 */
package com.raldaro.common.config.parser;

import com.raldaro.common.util.ClassList;
import com.raldaro.common.util.MethodList;
import com.raldaro.common.util.PatternList;
import com.raldaro.common.util.SequencedHashMap;
import com.raldaro.common.util.regexp.Regexp;
import com.obnero.pas.sandbox.antlr.LLkParser;
import com.obnero.pas.sandbox.antlr.MismatchedTokenException;
import com.obnero.pas.sandbox.antlr.NoViableAltException;
import com.obnero.pas.sandbox.antlr.ParserSharedInputState;
import com.obnero.pas.sandbox.antlr.RecognitionException;
import com.obnero.pas.sandbox.antlr.Token;
import com.obnero.pas.sandbox.antlr.TokenBuffer;
import com.obnero.pas.sandbox.antlr.TokenStream;
import com.obnero.pas.sandbox.antlr.TokenStreamException;
import com.obnero.pas.sandbox.antlr.collections.impl.BitSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Config parser that records every token it matches.
 * Only tokens passed through match() or matchNot() are recorded.
 */
public class WritableConfigParser extends LLkParser implements ConfigParserTokenTypes
{
/**
 * Shared by properties() and the three match overrides; it grows with every successful match,
 * including the final end-of-file token.
 */
private List mCommentPropertyList = new ArrayList();
/** Retrieve the tokens matched by the last call to properties().
 * Returns an unmodifiable view, whose contents are cleared and
 * refilled each call to properties().
 */
public List getCommentPropertyList()
{
  return Collections.unmodifiableList(mCommentPropertyList);
}

/** Parse all properties up to the end of input, recording the tokens
 * matched.
 */
public Map  properties() throws RecognitionException, TokenStreamException {
		
		Map r;
		
		// Clearing first keeps tokens from an earlier parse out of this one's record; the view
		// returned by getCommentPropertyList() sees the change.
		mCommentPropertyList.clear();
		r = new SequencedHashMap();
		
		{
		_loop2:
		do {
			// Token type 4 starts a property, while types 36 and 35 are consumed and recorded but
			// add nothing to the map. Any other token ends the loop, and it must then be end of
			// input or the match after the loop throws.
			switch ( LA(1)) {
			case 4:
			{
				property(r);
				break;
			}
			case 36:
			{
				match(36);
				break;
			}
			case 35:
			{
				match(35);
				break;
			}
			default:
			{
				break _loop2;
			}
			}
		} while (true);
		}
		// End of input is matched through the override, so the EOF token is also the last entry in
		// the recorded list.
		match(Token.EOF_TYPE);
		return r;
	}
	
/** Parse a single property.  A property is a (name, value) tuple.
 * @param  m  The map to which the property is to be added.
 */
private void property( Map  m) throws RecognitionException, TokenStreamException {
		
		Token  n = null; Object  v = null;
		
		// The name token is captured before it is matched, because match() consumes it and the
		// token is still needed for the key text and the error position.
		n = LT(1);
		match(4);
		match(5);
		v=value();
		// The check runs after the value is parsed, so a duplicate name is reported only once its
		// whole value has been read. The name token's file, line and column are reported.
		if (m.containsKey(n.getText()))
		{
		  throw new DuplicatePropertyException(n.getText(), n.getFilename(),
			n.getLine(), n.getColumn());
		}
		m.put(n.getText(), v);
		
		// Any number of type-35 tokens may come between the value and the type-6 token that closes
		// the property.
		while ( LA(1)==35 ) {
			match(35);
		}
		match(6);
	}
	
/** Parse a single value, returning an object (String, Number, Boolean,
 * Regexp, List, PatternList, or Map) representing that value.
 */
private Object  value() throws RecognitionException, TokenStreamException {
		Object  r;
		
		r = null;
		
		// The lookahead token alone picks the value kind; a token outside the listed types is
		// rejected before anything is consumed.
		switch ( LA(1)) {
		case 7:
		{
			r=stringValue();
			break;
		}
		case 8:
		case 9:
		case 10:
		case 11:
		{
			r=numberValue();
			break;
		}
		case 12:
		case 13:
		{
			r=booleanValue();
			break;
		}
		case 14:
		{
			r=regexpValue();
			break;
		}
		case 15:
		{
			r=listValue();
			break;
		}
		case 18:
		case 19:
		{
			r=patternListValue();
			break;
		}
		case 22:
		{
			r=mapValue();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return r;
	}
	
/** Parse a string, returning a String object
 * representing this value.
 */
private String  stringValue() throws RecognitionException, TokenStreamException {
		String r;
		
		Token t = null;
		r = null;
		
		t = LT(1);
		match(7);
		r = t.getText();
		return r;
	}
	
/** Parse a numeric value.
 * @return  An Integer, Long, Float or Double object representing the
 * numeric value represented.
 */
private Number  numberValue() throws RecognitionException, TokenStreamException {
		Number r;
		
		Token i = null;
		Token l = null;
		Token f = null;
		Token d = null;
		String s;
		// Defaults to decimal and is changed only by a hex or octal prefix on an integer or long
		// literal.
		int radix = 10;
		char suffix;
		r = null;
		
		try {
			switch ( LA(1)) {
			case 8:
			{
				i = LT(1);
				match(8);
				s = i.getText();
				if (s.startsWith("0x") || s.startsWith("0X"))
				{
				  s = s.substring(2);  // strip prefix and parse
				  radix = 16;
				}
				else if ((s.charAt(0) == '0') && (s.length() > 1))
				{
				  s = s.substring(1);  // strip prefix and parse
				  radix = 8;
				}
				r = Integer.valueOf(s, radix);
				break;
			}
			case 9:
			{
				l = LT(1);
				match(9);
				s = l.getText();
				if (s.startsWith("0x") || s.startsWith("0X"))
				{
				  s = s.substring(2);  // strip prefix and parse
				  radix = 16;
				}
				else if ((s.charAt(0) == '0') && (s.length() > 2))  // the suffix is still on
				{
				  s = s.substring(1);  // strip prefix and parse
				  radix = 8;
				}
				// Check for a terminating 'l' character
				suffix = s.charAt(s.length() - 1);
				if (suffix == 'l' || suffix == 'L')
				{
				  s = s.substring(0, s.length() - 1);
				}
				r = Long.valueOf(s, radix);
				break;
			}
			case 10:
			{
				f = LT(1);
				match(10);
				s = f.getText();
				// Check for a terminating 'f' character
				suffix = s.charAt(s.length() - 1);
				// "1.5f" is trimmed to "1.5" before parsing; text without the suffix is parsed
				// unchanged.
				if (suffix == 'f' || suffix == 'F')
				{
				  s = s.substring(0, s.length() - 1);
				}
				r = Float.valueOf(s);
				break;
			}
			case 11:
			{
				d = LT(1);
				match(11);
				s = d.getText();
				// Check for a terminating 'd' character
				suffix = s.charAt(s.length() - 1);
				if (suffix == 'd' || suffix == 'D')
				{
				  s = s.substring(0, s.length() - 1);
				}
				r = Double.valueOf(s);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RuntimeException ex)
		{
		  // Only one of the four token variables is set, namely the one for the branch that was
		  // taken, so the chain finds the token whose text failed to parse. An example is the
		  // NumberFormatException from "0x" for a too-large Integer.
		  Token t = (i != null ? i :
				  (l != null ? l :
				   (f != null ? f : d)));
		  // If no branch captured a token, there is no position to attach, so the exception
		  // propagates unchanged.
		  if (t == null)
				  throw ex;
		
		  throw new WrappingRecognitionException(ex, t.getFilename(),
							 t.getLine(), t.getColumn());
		}
		return r;
	}
	
/** Parse a boolean value.
 * @return  A Boolean object representing the value of the boolean
 * value parsed.
 */
private Boolean  booleanValue() throws RecognitionException, TokenStreamException {
		Boolean r;
		
		r = null;
		// Unlike the other parsers, this one switches on the token object fetched here instead of
		// calling LA(1).
		Token t = LT(1);
		
		switch ( t.getType()) {
		case 12:
		{
			match(12);
			r = Boolean.TRUE;
			break;
		}
		case 13:
		{
			match(13);
			r = Boolean.FALSE;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return r;
	}
	
/** Parse a regular expression value.
 * @return  A Regexp object representing this regular expression.
 */
private Regexp  regexpValue() throws RecognitionException, TokenStreamException {
		Regexp r;
		
		Token t = null;
		r = null;
		
		try {
			t = LT(1);
			match(14);
			// Runtime exceptions from the Regexp constructor on bad pattern text are rewrapped
			// below with the token's position.
			r = new Regexp(t.getText());
		}
		catch (RuntimeException ex)
		{
		  throw new WrappingRecognitionException(ex, t.getFilename(),
						 t.getLine(), t.getColumn());
		}
		return r;
	}
	
/** Parse a List representation, recursively referencing value().
 */
private List  listValue() throws RecognitionException, TokenStreamException {
		List  r;
		
		Object  v;
		v = null;  r = new ArrayList();
		
		match(15);
		{
		_loop36:
		do {
			if ( LA(1)==35 ) {
				match(35);
			} else {
				break _loop36;
			}
			
		} while (true);
		}
		{
		switch ( LA(1)) {
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 18:
		case 19:
		case 22:
		{
			v=value();
			r.add(v);
			{
			_loop38:
			do {
				if ( LA(1)==16 ) {
					match(16);
					{
					_loop37:
					do {
						if ( LA(1)==35 ) {
							match(35);
						} else {
							break _loop37;
						}
						
					} while (true);
					}
					// After a separator, an element is added only when the next token is in
					// ConfigParser._tokenSet_0. A separator followed by anything else adds
					// nothing, so consecutive or trailing separators are accepted before the
					// closing type-17 token.
					if ( ConfigParser._tokenSet_0.member(LA(1)) ) {
						v=value();
						r.add(v);
					}
				}
				else {
					break _loop38;
				}
				
			} while (true);
			}
			{
			_loop40:
			do {
				if ( LA(1)==35 ) {
					match(35);
				} else {
					break _loop40;
				}
				
			} while (true);
			}
			{
			switch ( LA(1)) {
			case 17:
			{
				match(17);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		// An immediate type-17 token yields an empty list.
		case 17:
		{
			match(17);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return r;
	}
	
/** Parse a pattern list representation.
 */
private PatternList  patternListValue() throws RecognitionException, TokenStreamException {
		PatternList  r;
		
		Token t1 = null;
		Token t2 = null;
		int listType = 0;
		PatternList.RegexpElementBuilder builder = null;
		String name = null;
		r = null;
		
		try {
			switch ( LA(1)) {
			case 18:
			{
				t1 = LT(1);
				match(18);
				// listType records which builder was made, so the matching PatternList subclass
				// can be built after the closing token.
				listType = 1;
						  builder = new ClassList.Builder();
				break;
			}
			case 19:
			{
				t2 = LT(1);
				match(19);
				listType = 2;
						  builder = new MethodList.Builder();
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			{
			// The name before the opening type-15 token is optional and stays null when absent.
			switch ( LA(1)) {
			case 7:
			{
				name=stringValue();
				break;
			}
			case 15:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(15);
			{
			_loop53:
			do {
				if ( LA(1)==35 ) {
					match(35);
				} else {
					break _loop53;
				}
				
			} while (true);
			}
			{
			switch ( LA(1)) {
			case 20:
			case 21:
			{
				patternListElement(builder);
				{
				_loop55:
				do {
					if ( LA(1)==16 ) {
						match(16);
						{
						_loop54:
						do {
							if ( LA(1)==35 ) {
								match(35);
							} else {
								break _loop54;
							}
							
						} while (true);
						}
						{
						// Types 17, 16 and 35 after a separator leave that element empty, so the
						// list may contain blank slots between separators.
						switch ( LA(1)) {
						case 20:
						case 21:
						{
							patternListElement(builder);
							break;
						}
						case 17:
						case 16:
						case 35:
						{
							break;
						}
						default:
						{
							throw new NoViableAltException(LT(1), getFilename());
						}
						}
						}
					}
					else {
						break _loop55;
					}
					
				} while (true);
				}
				{
				_loop57:
				do {
					if ( LA(1)==35 ) {
						match(35);
					} else {
						break _loop57;
					}
					
				} while (true);
				}
				{
				// This only checks for the closing token without consuming it; the shared
				// match(17) below consumes it for both the empty and the non-empty forms.
				switch ( LA(1)) {
				case 17:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				break;
			}
			case 17:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(17);
					// listType can only be 1 or 2 here, because the first switch either sets it or
					// throws.
					switch (listType)
					{
					case 1:  r = new ClassList(name, builder);  break;
					case 2:  r = new MethodList(name, builder);  break;
					default: throw new RuntimeException("Unrecognized pattern list type");
					}
		}
		catch (RuntimeException ex)
		{
		  // Runtime failures from the builders or constructors are reported at the leading type-18
		  // or type-19 token.
		  Token t = t1 != null ? t1 : t2;
		  if (t == null)
				  throw ex;
		
		  throw new WrappingRecognitionException(ex,
							 t.getFilename(), t.getLine(), t.getColumn());
		}
		return r;
	}
	
/** Parse a Map representation, recursively referencing value().
 */
private Map  mapValue() throws RecognitionException, TokenStreamException {
		Map  r;
		
		r = new SequencedHashMap();
		
		match(22);
		{
		_loop15:
		do {
			if ( LA(1)==35 ) {
				match(35);
			} else {
				break _loop15;
			}
			
		} while (true);
		}
		{
		switch ( LA(1)) {
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 18:
		case 19:
		case 22:
		{
			mapValueElement(r);
			{
			_loop17:
			do {
				if ( LA(1)==16 ) {
					match(16);
					{
					_loop16:
					do {
						if ( LA(1)==35 ) {
							match(35);
						} else {
							break _loop16;
						}
						
					} while (true);
					}
					// This uses the same optional-element rule as listValue(), so empty entries
					// between separators are skipped rather than rejected.
					if ( ConfigParser._tokenSet_0.member(LA(1)) ) {
						mapValueElement(r);
					}
				}
				else {
					break _loop17;
				}
				
			} while (true);
			}
			{
			_loop19:
			do {
				if ( LA(1)==35 ) {
					match(35);
				} else {
					break _loop19;
				}
				
			} while (true);
			}
			{
			switch ( LA(1)) {
			case 23:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		// An immediate type-23 token yields an empty map; it is consumed by the match after the
		// switch.
		case 23:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		match(23);
		return r;
	}
	
/** Parse one element of a pattern list.
 */
private void patternListElement( PatternList.RegexpElementBuilder  builder) throws RecognitionException, TokenStreamException {
		
		boolean include = false;
		String sv = null;
		Regexp rv = null;
		
		switch ( LA(1)) {
		case 20:
		{
			match(20);
			include = true;
			break;
		}
		case 21:
		{
			match(21);
			include = false;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		// A string pattern is passed with true and a regexp's pattern with false, while include
		// reflects whether the element began with type 20 or type 21.
		switch ( LA(1)) {
		case 7:
		{
			sv=stringValue();
			builder.appendPattern(sv, true, include);
			break;
		}
		case 14:
		{
			rv=regexpValue();
			builder.appendPattern(rv.getPattern(), false, include);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
	}
	
/** Parse one (key, value) element of a map.
 * @param m  The map to which to add the assocation represented by this mapping element.
 */
private void mapValueElement( Map  m) throws RecognitionException, TokenStreamException {
		
		Token t = null;
		Object k = null, v = null;
		
		// Keys can be any value, including nested lists or maps, so their equality is that of the
		// parsed objects.
		k=value();
		// The separator token is kept so that a duplicate-key error points at it rather than at
		// the key.
		t = LT(1);
		match(24);
		v=value();
		// A non-null previous value means the key was already present. The map already holds the
		// new value when the exception is thrown.
		Object o = m.put(k, v);
		if (o != null)
		{
		  throw new RecognitionException("Map key '" + k
			+ "' is already mapped to value '" + v + '\'',
		      t.getFilename(), t.getLine(), t.getColumn());
		}
	}
	
/** Override antlr.LLkParser's match(int), recording the parsed token
 */
public void match ( int t ) throws MismatchedTokenException, TokenStreamException {
		
		// The token must be read before super.match() consumes it. It is recorded only after the
		// match succeeds, so a mismatched token never enters the list.
		Token token = LT(1);
		super.match(t);
		mCommentPropertyList.add(token);
		
	}
	
/** Override antlr.LLkParser's match(BitSet), recording the parsed token
 */
public void match ( BitSet b ) throws MismatchedTokenException, TokenStreamException {
		
		// This uses the same capture-then-record order as match(int), here for set-based matching.
		Token token = LT(1);
		super.match(b);
		mCommentPropertyList.add(token);
		
	}
	
/** Override antlr.LLkParser's matchNot(), recording the parsed token
 */
public void matchNot ( int t ) throws MismatchedTokenException, TokenStreamException {
		
		// The token recorded is the one that did not equal t, and it is recorded only when
		// matchNot succeeds.
		Token token = LT(1);
		super.matchNot(t);
		mCommentPropertyList.add(token);
		
	}
	
protected WritableConfigParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  // Token names come from ConfigParser, so both parsers report token types the same way.
  tokenNames = ConfigParser._tokenNames;
}

public WritableConfigParser(TokenBuffer tokenBuf) {
  // Uses a default lookahead depth of 3.
  this(tokenBuf,3);
}

protected WritableConfigParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = ConfigParser._tokenNames;
}

public WritableConfigParser(TokenStream lexer) {
  this(lexer,3);
}

public WritableConfigParser(ParserSharedInputState state) {
  // The lookahead depth is fixed at 3 here because the shared input state carries no k.
  super(state,3);
  tokenNames = ConfigParser._tokenNames;
}

}
