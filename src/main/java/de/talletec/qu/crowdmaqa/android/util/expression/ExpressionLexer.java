/*
 * Holds the building blocks for lexing expressions: the token types, a Token pairing a type with
 * its text, and scanners that each return the substring read from a given offset. Token and
 * LexerException are inner classes, so creating one needs an ExpressionLexer instance;
 * readStringLiteral is an instance method for that reason.
 */
package de.talletec.qu.crowdmaqa.android.util.expression;

public final class ExpressionLexer {
  public static enum TokenType {
      LPAREN,
      RPAREN,

      VARIABLE,
      VARIABLE_VALUE,        
      VAL_STRING,
      VAL_LONG,

      OP_AND,
      OP_OR,
  
      OP_EQUALL,
      OP_NOT_EQUALL,
  
      OP_BIGGER,
      OP_BIGGER_EQUALL,
  
      OP_SMALLER,
      OP_SAMLLER_EQUALL,
  }

  public final class Token {

      public final TokenType type;
      public final String text;

      public Token(TokenType type, String text) {
          this.type = type;
          this.text = text;
      }

      @Override
      public final String toString() {
          switch (type) {
          case VARIABLE:
              return "VARIABLE<" + text + ">";
          case VAL_STRING:
              return "VAL_STRING<" + text + ">";
          case VAL_LONG:
              return "VAL_LONG<" + text + ">";
          default:
              return type.toString();
          }
      }
  }

  public final class LexerException extends Exception {

      public LexerException(String msg) {
          super(msg);
      }
  }

  /**
   * Returns an empty string when the character at offset is not a digit; "12ab" from 0 gives "12".
   */
  static String readDigits(String text, int offset) {
      int i = offset;
      for (; i < text.length(); i++) {
          if (!Character.isDigit(text.charAt(i))) {
              return text.substring(offset, i);
          }
      }
      return text.substring(offset, i);
  }

  static String readIdentifier(String text, int offset) {
      int i = offset;
      for (; i < text.length(); i++) {
          // Colons count as identifier characters, so "a:b c" from 0 yields "a:b".
          if (!Character.isLetterOrDigit(text.charAt(i)) && text.charAt(i) != ':') {
              return text.substring(offset, i);
          }
      }
      return text.substring(offset, i);
  }

  final String readStringLiteral(String text, int offset) throws LexerException {
      // The opening quote at offset is skipped without being checked.
      int left = offset + 1;
      int i = left;
      for (; i < text.length() && text.charAt(i) != '\"'; i++) {
      }
      // Reaching the end without a closing quote throws; no escapes exist, so the next quote
      // always ends the literal.
      if (i >= text.length() || text.charAt(i) != '\"') {
          throw new LexerException("Strings must be started and ended with \"");
      } else {
          return text.substring(left, i);
      }
  }
}
