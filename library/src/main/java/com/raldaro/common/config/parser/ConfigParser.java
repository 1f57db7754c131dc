/*
 * Recursive-descent parser that reads a token stream of `name = value;` entries and builds one map
 * of every entry. properties drives the loop, property reads each entry, and value looks at one
 * token to choose the reader for strings, numbers, booleans, regular expressions, parenthesised
 * lists, ClassList/MethodList pattern lists or brace maps. Lists and maps call value again for
 * their elements, so nesting has no fixed depth. Errors carry the file, line and column of a
 * token: grammar mismatches through the base parser, conversion failures wrapped in
 * WrappingRecognitionException, and repeated keys through their own exceptions.
 */
package com.raldaro.common.config.parser;

import com.raldaro.common.util.ClassList;
import com.raldaro.common.util.MethodList;
import com.raldaro.common.util.PatternList;
import com.raldaro.common.util.SequencedHashMap;
import com.raldaro.common.util.regexp.Regexp;
import com.obnero.pas.sandbox.antlr.LLkParser;
import com.obnero.pas.sandbox.antlr.NoViableAltException;
import com.obnero.pas.sandbox.antlr.ParserSharedInputState;
import com.obnero.pas.sandbox.antlr.RecognitionException;
import com.obnero.pas.sandbox.antlr.Token;
import com.obnero.pas.sandbox.antlr.TokenBuffer;
import com.obnero.pas.sandbox.antlr.TokenStream;
import com.obnero.pas.sandbox.antlr.TokenStreamException;
import com.obnero.pas.sandbox.antlr.collections.impl.BitSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementing the token-type interface lets every rule compare LA(n) against the constants by
 * bare name.
 */
public class ConfigParser extends LLkParser
	implements ConfigParserTokenTypes{
	
	protected ConfigParser(
		TokenBuffer tokenBuf,
		int k
	){
		super(tokenBuf, k);
		// Installs the readable names that error messages use when a token does not match the
		// expected type.
		tokenNames = _tokenNames;
	}
	
	public ConfigParser(TokenBuffer tokenBuf){
		// Three tokens of lookahead by default; the rules below inspect at most LA(2).
		this(tokenBuf, 3);
	}
	
	protected ConfigParser(
		TokenStream lexer,
		int k
	){
		super(lexer, k);
		tokenNames = _tokenNames;
	}
	
	public ConfigParser(TokenStream lexer){
		this(lexer, 3);
	}
	
	public ConfigParser(ParserSharedInputState state){
		super(state, 3);
		tokenNames = _tokenNames;
	}
	
	public final Map properties() throws RecognitionException,
		TokenStreamException{
		Map r;
		
		r = new SequencedHashMap();
		{
			_loop6:
			do{
				// Each entry begins with an identifier, so any other token ends the loop and must
				// then be end of input; an empty input yields an empty map.
				if(LA(1)==ID)property(r);
				else break _loop6;
				
			}while(true);
		}
		match(EOF);
		return r;
	}
	
	public final void property(Map Map) throws RecognitionException,
		TokenStreamException{
		Token n;
		n = null;
		Object v;
		v = null;
		
		// The name token is kept so a repeated name can be reported at its file, line and column.
		n = LT(1);
		match(ID);
		match(EQUALS);
		v = value();
		// The check runs after the value is parsed but before the semicolon, so a later entry
		// never overwrites an earlier one with the same name.
		if(Map.containsKey(n.getText()))
			throw new DuplicatePropertyException(n.getText(), n.getFilename(),
				n.getLine(), n.getColumn());
		
		Map.put(n.getText(), v);
		// Because put comes first, a missing semicolon raises its error after the entry is already
		// stored in the map.
		match(SEMICOLON);
	}
	
	public final Object value() throws RecognitionException,
		TokenStreamException{
		Object r;
		
		r = null;
		// One token of lookahead picks the reader; these alternatives must stay in step with the
		// start tokens listed in listValue and mapValue.
		switch(LA(1)){
			case STRING_LITERAL:{
				r = stringValue();
				break;
			}
			case NUM_INT:
			case NUM_LONG:
			case NUM_FLOAT:
			case NUM_DOUBLE:{
				r = numberValue();
				break;
			}
			case LITERAL_true:
			case LITERAL_false:{
				r = booleanValue();
				break;
			}
			case OPEN_PARENTHESIS:{
				r = listValue();
				break;
			}
			case LITERAL_ClassList:
			case LITERAL_MethodList:{
				r = patternListValue();
				break;
			}
			case REGEXP_LITERAL:{
				r = regexpValue();
				break;
			}
			case OPEN_BRACE:{
				r = mapValue();
				break;
			}
			default:{
				throw new NoViableAltException(LT(1), getFilename());
			}
		}
		return r;
	}
	
	public final String stringValue() throws RecognitionException,
		TokenStreamException{
		Token t;
		t = null;
		String r;
		r = null;
		
		t = LT(1);
		match(STRING_LITERAL);
		r = t.getText();
		return r;
	}
	
	public final Number numberValue() throws RecognitionException,
		TokenStreamException{
		Token i;
		i = null;
		Token l;
		l = null;
		Token f;
		f = null;
		Token d;
		d = null;
		
		int radix = 10;
		Number r;
		r = null;
		
		try{
			String s;
			char suffix;
			switch(LA(1)){
				case NUM_INT:{
					i = LT(1);
					match(NUM_INT);
					s = i.getText();
					// For example "0x1F" becomes "1F" in radix 16, giving 31, and "017" becomes
					// "17" in radix 8, giving 15; "0" alone stays decimal because of the length
					// test.
					if(s.startsWith("0x") || s.startsWith("0X")){
						radix = 16;
						s = s.substring(2);
					}
					else if(s.charAt(0) == '0' && s.length() > 1){
						radix = 8;
						s = s.substring(1);
					}
					// Integer.valueOf throws NumberFormatException for text outside int range,
					// such as "0x80000000", and the catch below turns that into an error at this
					// token.
					r = Integer.valueOf(s, radix);
					break;
				}
				case NUM_LONG:{
					l = LT(1);
					match(NUM_LONG);
					s = l.getText();
					if(s.startsWith("0x") || s.startsWith("0X")){
						radix = 16;
						s = s.substring(2);
					}
					else if(s.charAt(0) == '0' && s.length() > 2){
						radix = 8;
						s = s.substring(1);
					}
					// The suffix is stripped after the radix prefix, so "0x10L" becomes "10" in
					// radix 16, giving 16. The octal test counts the suffix in, so "0L" stays 0.
					suffix = s.charAt(s.length() - 1);
					if(suffix == 'l' || suffix == 'L')
						s = s.substring(0, s.length() - 1);
					r = Long.valueOf(s, radix);
					break;
				}
				case NUM_FLOAT:{
					f = LT(1);
					match(NUM_FLOAT);
					s = f.getText();
					// Strips one trailing f or F; text without a suffix is parsed as it stands.
					suffix = s.charAt(s.length() - 1);
					if(suffix == 'f' || suffix == 'F')
						s = s.substring(0, s.length() - 1);
					r = Float.valueOf(s);
					break;
				}
				case NUM_DOUBLE:{
					d = LT(1);
					match(NUM_DOUBLE);
					s = d.getText();
					suffix = s.charAt(s.length() - 1);
					if(suffix == 'd' || suffix == 'D')
						s = s.substring(0, s.length() - 1);
					r = Double.valueOf(s);
					break;
				}
				default:{
					throw new NoViableAltException(LT(1), getFilename());
				}
			}
		}
		catch(RuntimeException e){
			// Only the matched literal's token is non-null, so the wrapped error points at that
			// literal; if none was matched, the original exception propagates unchanged.
			Token t = i != null ? i : (l != null ? l : (f != null ? f : d));
			if(t == null)throw e;
			else throw new WrappingRecognitionException(e,
				t.getFilename(), t.getLine(), t.getColumn());
		}
		return r;
	}
	
	public final Boolean booleanValue() throws RecognitionException,
		TokenStreamException{
		Boolean r;
		
		r = null;
		switch(LA(1)){
			case LITERAL_true:{
				match(LITERAL_true);
				r = Boolean.TRUE;
				break;
			}
			case LITERAL_false:{
				match(LITERAL_false);
				r = Boolean.FALSE;
				break;
			}
			default:{
				throw new NoViableAltException(LT(1), getFilename());
			}
		}
		return r;
	}
	
	public final Regexp regexpValue() throws RecognitionException,
		TokenStreamException{
		Token t;
		t = null;
		Regexp r;
		r = null;
		
		try{
			t = LT(1);
			match(REGEXP_LITERAL);
			// Because t is assigned before match, any runtime exception from the Regexp
			// constructor is reported at the literal's position.
			r = new Regexp(t.getText());
		}
		catch(RuntimeException e){
			throw new WrappingRecognitionException(e,
				t.getFilename(), t.getLine(), t.getColumn());
		}
		return r;
	}
	
	public final List listValue() throws RecognitionException,
		TokenStreamException{
		Object v;
		v = null;
		List r;
		
		r = new ArrayList();
		
		match(OPEN_PARENTHESIS);
		{
			// A close parenthesis right after the opening one gives an empty list, as in "()".
			switch(LA(1)){
				case STRING_LITERAL:
				case NUM_INT:
				case NUM_LONG:
				case NUM_FLOAT:
				case NUM_DOUBLE:
				case LITERAL_true:
				case LITERAL_false:
				case REGEXP_LITERAL:
				case OPEN_PARENTHESIS:
				case LITERAL_ClassList:
				case LITERAL_MethodList:
				case OPEN_BRACE:{
					{
						v = value();
						r.add(v);
						{
							_loop30:
							do{
								// A comma continues the list only when the token after it is in
								// _tokenSet_0; otherwise the switch below takes it as a trailing
								// comma, so "(1, 2,)" parses to [1, 2].
								if(LA(1)==COMMA && _tokenSet_0.member(LA(2))){
									match(COMMA);
									v = value();
									r.add(v);
								}
								else break _loop30;
								
							}while(true);
						}
						{
							switch(LA(1)){
								case COMMA:{
									match(COMMA);
									match(CLOSE_PARENTHESIS);
									break;
								}
								case CLOSE_PARENTHESIS:{
									match(CLOSE_PARENTHESIS);
									break;
								}
								default:{
									throw new NoViableAltException(LT(1),
										getFilename());
								}
							}
						}
					}
					break;
				}
				case CLOSE_PARENTHESIS:{
					match(CLOSE_PARENTHESIS);
					break;
				}
				default:{
					throw new NoViableAltException(LT(1), getFilename());
				}
			}
		}
		return r;
	}
	
	public final PatternList patternListValue() throws RecognitionException,
		TokenStreamException{
		Token t1;
		t1 = null;
		Token t2;
		t2 = null;
		
		// 1 = class list, 2 = method list
		int listType = 0;
		PatternList.RegexpElementBuilder builder = null;
		String name = null;
		PatternList r;
		r = null;
		
		try{
			{
				switch(LA(1)){
					case LITERAL_ClassList:{
						t1 = LT(1);
						match(LITERAL_ClassList);
						listType = 1;
						builder = new ClassList.Builder();
						break;
					}
					case LITERAL_MethodList:{
						t2 = LT(1);
						match(LITERAL_MethodList);
						listType = 2;
						builder = new MethodList.Builder();
						break;
					}
					default:{
						throw new NoViableAltException(LT(1), getFilename());
					}
				}
			}
			{
				// An optional quoted name may come before the parenthesis; without one, name stays
				// null and is passed as null to the list constructor.
				switch(LA(1)){
					case STRING_LITERAL:{
						name = stringValue();
						break;
					}
					case OPEN_PARENTHESIS:{
						break;
					}
					default:{
						throw new NoViableAltException(LT(1), getFilename());
					}
				}
			}
			match(OPEN_PARENTHESIS);
			{
				switch(LA(1)){
					case LITERAL_include:
					case LITERAL_exclude:{
						{
							patternListElement(builder);
							{
								_loop38:
								do{
									// Both possible next tokens are checked, so a comma followed
									// by ")" is taken as trailing by the switch below and the
									// close parenthesis is matched after it.
									if(LA(1)==COMMA && (LA(2)==LITERAL_include || LA(
										2)==LITERAL_exclude)){
										match(COMMA);
										patternListElement(builder);
									}
									else break _loop38;
									
								}while(true);
							}
							{
								switch(LA(1)){
									case COMMA:{
										match(COMMA);
										break;
									}
									case CLOSE_PARENTHESIS:{
										break;
									}
									default:{
										throw new NoViableAltException(LT(
											1), getFilename());
									}
								}
							}
						}
						break;
					}
					case CLOSE_PARENTHESIS:{
						break;
					}
					default:{
						throw new NoViableAltException(LT(1),
							getFilename());
					}
				}
			}
			match(CLOSE_PARENTHESIS);
			// By now the builder holds every include and exclude element; the type recorded from
			// the keyword picks which list wraps it.
			switch(listType){
				case 1:{
					r = new ClassList(name, builder);
					break;
				}
				case 2:{
					r = new MethodList(name, builder);
					break;
				}
				default:{
					throw new RuntimeException(
						"Unrecognized pattern list type");
				}
			}
		}
		catch(RuntimeException e){
			// Any runtime failure in this rule is reported at the ClassList or MethodList keyword,
			// not at the element that failed.
			Token t = t1 != null ? t1 : t2;
			if(t == null)throw e;
			else throw new WrappingRecognitionException(
				e, t.getFilename(), t.getLine(), t.getColumn());
		}
		return r;
	}
	
	public final Map mapValue() throws RecognitionException,
		TokenStreamException{
		Map r;
		
		r = new SequencedHashMap();
		
		match(OPEN_BRACE);
		{
			// A close brace right after the opening one gives an empty map.
			switch(LA(1)){
				case STRING_LITERAL:
				case NUM_INT:
				case NUM_LONG:
				case NUM_FLOAT:
				case NUM_DOUBLE:
				case LITERAL_true:
				case LITERAL_false:
				case REGEXP_LITERAL:
				case OPEN_PARENTHESIS:
				case LITERAL_ClassList:
				case LITERAL_MethodList:
				case OPEN_BRACE:{
					{
						mapValueElement(r);
						{
							_loop45:
							do{
								// Same trailing-comma rule as in listValue, so "{1: 2,}" gives a
								// map with one entry.
								if(LA(1)==COMMA && _tokenSet_0.member(LA(
									2))){
									match(COMMA);
									mapValueElement(r);
								}
								else break _loop45;
								
							}while(true);
						}
						{
							switch(LA(1)){
								case COMMA:{
									match(COMMA);
									match(CLOSE_BRACE);
									break;
								}
								case CLOSE_BRACE:{
									match(CLOSE_BRACE);
									break;
								}
								default:{
									throw new NoViableAltException(LT(
										1), getFilename());
								}
							}
						}
					}
					break;
				}
				case CLOSE_BRACE:{
					match(CLOSE_BRACE);
					break;
				}
				default:{
					throw new NoViableAltException(LT(1),
						getFilename());
				}
			}
		}
		return r;
	}
	
	public final void patternListElement(PatternList.RegexpElementBuilder builder)
		throws RecognitionException,
		TokenStreamException{
		
		boolean include = false;
		String sv = null;
		Regexp rv = null;
		
		{
			switch(LA(1)){
				case LITERAL_include:{
					match(LITERAL_include);
					include = true;
					break;
				}
				case LITERAL_exclude:{
					match(LITERAL_exclude);
					include = false;
					break;
				}
				default:{
					throw new NoViableAltException(LT(1),
						getFilename());
				}
			}
		}
		{
			switch(LA(1)){
				case STRING_LITERAL:{
					sv = stringValue();
					// Quoted strings are appended with true as the second argument, regular
					// expressions with their pattern text and false; the third argument is true
					// only after include.
					builder.appendPattern(sv, true, include);
					break;
				}
				case REGEXP_LITERAL:{
					rv = regexpValue();
					builder.appendPattern(rv.getPattern(), false,
						include);
					break;
				}
				default:{
					throw new NoViableAltException(LT(1),
						getFilename());
				}
			}
		}
	}
	
	public final void mapValueElement(Map Map)
		throws RecognitionException,
		TokenStreamException{
		Token t;
		t = null;
		
		Object k = null;
		Object v = null;
		
		// Keys are parsed with value, so any value form, including a list or a nested map, can be
		// a key, and repeats are found through that object's equals.
		k = value();
		t = LT(1);
		match(COLON);
		v = value();
		// put has already replaced the earlier value when the repeat is detected; the error is
		// reported at the colon token.
		Object o = Map.put(k, v);
		if(o != null)
			throw new RecognitionException("Map key '" + k +
				"' is already mapped to value '" + v + "'",
				t.getFilename(), t.getLine(), t.getColumn());
		
	}
	
	/**
	 * Indexed by token type, so entry 4 names ID and entry 8 names NUM_INT; the order must match
	 * ConfigParserTokenTypes.
	 */
	public static final String[] _tokenNames = {"<0>", "EOF", "<2>",
		"NULL_TREE_LOOKAHEAD", "an identifier", "'='", "';'",
		"a quoted string", "a number", "NUM_LONG", "NUM_FLOAT",
		"NUM_DOUBLE", "\"true\"", "\"false\"", "a regular expression",
		"'('", "','", "')'", "\"ClassList\"", "\"MethodList\"",
		"\"include\"", "\"exclude\"", "'{'", "'}'", "':'",
		"DOT", "STRING_ESC", "HEX_DIGIT", "DIGIT", "SINGLE_QUOTE",
		"DOUBLE_QUOTE", "REGEXP_ESC", "EXPONENT", "FLOAT_SUFFIX",
		"WHITESPACE", "NEWLINE", "SINGLE_LINE_COMENT", "'%'",
		"'['", "']'", "'*'", "'switch'", "'endswitch'", "'null'"};
	private static final long[] mk_tokenSet_0(){
		long[] data = {5046144L, 0L};
		return data;
	}
	/**
	 * Lookahead set checked after a comma in lists and maps to decide whether another element
	 * follows.
	 */
	public static final BitSet _tokenSet_0 = new BitSet(
		mk_tokenSet_0());
	
}
