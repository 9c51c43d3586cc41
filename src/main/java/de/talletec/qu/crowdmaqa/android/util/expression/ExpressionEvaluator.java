/*
 * Decides whether a condition string such as `$A == 1 && ($B > 2)` holds for a map of answers
 * keyed by variable name. evaluate first scans the string into a token list. It then folds those
 * tokens into an ExpressionNode tree, using currentNode, a Stack saved at each opening
 * parenthesis, and tempNode, which holds a finished node whose right side is still being read. The
 * root node then evaluates itself against the inputs. Any exception thrown while scanning, parsing
 * or evaluating is caught here, so the method returns false instead of failing.
 */
package de.talletec.qu.crowdmaqa.android.util.expression;

import de.talletec.qu.crowdmaqa.android.model.AnswerDetails;
import de.talletec.qu.crowdmaqa.android.util.expression.ExpressionLexer.TokenType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public final class ExpressionEvaluator {
  
  /**
   * Thrown for an unsupported token or for an operator with nothing before it; evaluate catches
   * it, so it never reaches a caller.
   */
  public final class ParserException extends Exception {
    public ParserException(String msg) {
      super(msg);
    }
  }
  
  /**
   * Returns true only when the whole string scans, parses and evaluates to true. Bad syntax, a
   * missing input and a non-numeric answer all give false, so a caller cannot tell a false
   * condition from a broken one.
   */
  public final boolean evaluate(String expression, final HashMap<String, AnswerDetails> inputs) {
    boolean result = false;
    try {      
      final ExpressionLexer lexer = new ExpressionLexer();
      List<ExpressionLexer.Token> tokens = new ArrayList<ExpressionLexer.Token>();
      int offset = 0;
      while (offset < expression.length()) {
        switch (expression.charAt(offset)) {
        case '(':
          tokens.add(lexer.new Token(TokenType.LPAREN, "("));
          offset++;
          continue;
        case ')':
          tokens.add(lexer.new Token(TokenType.RPAREN, ")"));
          offset++;
          continue;
        case '$': {
          offset++;
          final String identifier = ExpressionLexer.readIdentifier(expression, offset);
          offset += identifier.length();
          tokens.add(lexer.new Token(TokenType.VARIABLE, identifier));
          continue; // while loop
        }
        case '\"': {
          final String literal =  lexer.readStringLiteral(expression, offset);
          // Skips the literal plus two characters for the opening and closing quote, so `"yes"`
          // advances offset by 5.
          offset += literal.length() + 2;
          tokens.add(lexer.new Token(TokenType.VAL_STRING, literal));
          continue;
        }
        case '&':
          // When the symbol is the last character, charAt(offset + 1) throws. The catch below
          // turns that into false, and this holds for each two-character check.
          if (expression.charAt(offset + 1) == '&') {
            offset++;
            tokens.add(lexer.new Token(TokenType.OP_AND, "&&"));          
            offset++;
          } else {
           throw lexer.new LexerException("Expected && at position " + (offset + 1)); 
          }          
          continue;
        case '|':
          if (expression.charAt(offset + 1) == '|') {
            offset++;
            tokens.add(lexer.new Token(TokenType.OP_OR, "||"));
            offset++;
          } else {
           throw lexer.new LexerException("Expected || at position " + (offset + 1)); 
          }          
          continue;
        case '=':
          if (expression.charAt(offset + 1) == '=') {
            offset++;
            tokens.add(lexer.new Token(TokenType.OP_EQUALL, "=="));
            offset++;
          } else {
           throw lexer.new LexerException("Expected == at position " + (offset + 1)); 
          }          
          continue;
        case '!':
          if (expression.charAt(offset + 1) == '=') {
            offset++;
            tokens.add(lexer.new Token(TokenType.OP_NOT_EQUALL, "!="));
            offset++;
          } else {
           throw lexer.new LexerException("Expected != at position " + (offset + 1)); 
          }          
          continue;          
        case '>':
          // A lone > is valid, so only a following = changes the token: `>=` consumes two
          // characters and `>` consumes one.
          if (expression.charAt(offset + 1) == '=') {
            offset += 2;
            tokens.add(lexer.new Token(TokenType.OP_BIGGER_EQUALL, ">="));
          } else {
            tokens.add(lexer.new Token(TokenType.OP_BIGGER, ">"));
            offset++;
          }          
          continue;
        case '<':
          if (expression.charAt(offset + 1) == '=') {
            offset += 2;
            tokens.add(lexer.new Token(TokenType.OP_SAMLLER_EQUALL, "<="));
          } else {
            tokens.add(lexer.new Token(TokenType.OP_SMALLER, "<"));
            offset++;
          }         
          continue;
        case '.': { // $A .value 
          // `.value` is six characters. The new token copies the text of the token before it, so
          // `$A.value` gives VARIABLE A and then VARIABLE_VALUE A, and the parser skips the second
          // one. With no earlier token, tokens.get(-1) throws and the result is false.
          if (expression.startsWith("value", offset + 1)) {            
            ExpressionLexer.Token token = tokens.get(tokens.size() - 1);
            tokens.add(lexer.new Token(TokenType.VARIABLE_VALUE, token.text));
            offset += 6;//".value".length();
          } else {
            throw lexer.new LexerException("Expected .value" + (offset + 1));
          }
          continue;
        }
        default: {
          if (Character.isWhitespace(expression.charAt(offset))) {
            offset++;
            continue;
          }
          if (Character.isDigit(expression.charAt(offset))) {
            final String digits = ExpressionLexer.readDigits(expression, offset);
            offset += digits.length();
            tokens.add(lexer.new Token(TokenType.VAL_LONG, digits));
            continue;
          }
          throw lexer.new LexerException("Unexpected character at position " + offset);
        }
        }
      }

      ///////////////////////////////////////////////////////////
      // Parser:
      ///////////////////////////////////////////////////////////
      Stack<ExpressionNode> stack = new Stack<ExpressionNode>();

      // currentNode is the node being filled. It may end up as a wrapper holding only a left
      // child, which ExpressionNode.evaluate descends through.
      ExpressionNode currentNode = new ExpressionNode();
      ExpressionNode tempNode = null;
      int i = 0;
      while (i < tokens.size()) {          
        ExpressionLexer.Token token = tokens.get(i);
        switch (token.type) {                
        case LPAREN:
          if (currentNode != null) {
            stack.push(currentNode);
            currentNode = new ExpressionNode();
          }
          i++;
          break;
  
        // The popped node either has no left side yet, and the bracket result becomes its left
        // child, or it already has one, such as an && waiting for its right side. In the second
        // case the bracket result completes it, and a new parent wraps it. An unmatched ) pops an
        // empty Stack, which throws.
        case RPAREN:
          if (currentNode != null) {
            tempNode = stack.pop();
            if (tempNode != null) {
              if (!tempNode.hasLeftOperand()) {
                tempNode.setLeftChild(currentNode);
              } else {
                tempNode.setRightChild(currentNode);
                ExpressionNode tempNode_parent = new ExpressionNode();
                tempNode_parent.setLeftChild(tempNode);
                tempNode = tempNode_parent;
              }
              currentNode = tempNode;
              tempNode = null;
            }
          }
          i++;
          break;        
          
        case OP_AND:
        case OP_OR:
        {
          // A node that already has an operator must have both sides; it becomes the left child of
          // a new && or || node. Otherwise the connective is set on the current node, for example
          // on the wrapper left by a closing bracket.
          if (currentNode.operator != null) {
              // currentNode = (var0 == $A and var2 > $B) and ???
              if (!(currentNode.hasLeftOperand() && currentNode.hasRightOperand())) { throw new ParserException("Two operands in a same statement_ error:: " + token + i); }
              ExpressionNode temp = new ExpressionNode();
              temp.setLeftChild(currentNode);
              temp.operator = token;
              currentNode = temp;
          } else {
              currentNode.operator = token;
          }
  
          i++;
          break;
        }
          
        // Trace for `$A == 1 && $B > 2`: after `1` the first leaf is complete, and && wraps it. At
        // `$B` the && node has a left child but no right child, so it is parked in tempNode and a
        // fresh node is made without advancing i, which reads $B again into that node. When `2`
        // completes the second leaf, that leaf becomes tempNode's right child and a new root wraps
        // tempNode.
        case VARIABLE:
        case VAL_STRING:
        case VAL_LONG:
        {
          if (currentNode == null) {
              currentNode = new ExpressionNode();
          }
          if (!currentNode.hasLeftOperand()) {//Left is empty
              currentNode.setLeftToken(token);
              ++i;
          } else if (currentNode.hasLeftOperand() && !currentNode.hasRightOperand()) {
              //Left token is not null; Right token is null
              if (currentNode.leaf) {
                  currentNode.rightToken = token;
                  currentNode.leaf = true;
                  ++i;
                  if (tempNode != null) {
                      tempNode.setRightChild(currentNode);
                      currentNode = new ExpressionNode();
                      currentNode.setLeftChild(tempNode);
                      tempNode = null;
                  }
              } else {
                  tempNode = currentNode;
                  currentNode = new ExpressionNode();
              }
          } else if (currentNode.hasLeftOperand() && currentNode.hasRightOperand()) {
              // A value after a complete comparison starts a new leaf, and the complete node waits
              // in tempNode.
              ExpressionNode node = new ExpressionNode();
              node.setLeftToken(token);
              ++i;
              tempNode = currentNode;
              currentNode = node;
          }
          break;
        }
            
        case OP_EQUALL:
        case OP_BIGGER:
        case OP_BIGGER_EQUALL:
        case OP_SMALLER:
        case OP_NOT_EQUALL:
        case OP_SAMLLER_EQUALL:
        {
          // A comparison needs an operand on its left, so `== 1` at the start or right after &&
          // fails.
          if (currentNode == null || !currentNode.hasLeftOperand()) {
            throw new ParserException("Parser detects syntach error:: " + token); 
          }
          currentNode.operator = token;
          ++i;
          break;
        }
            
        case VARIABLE_VALUE: // $A.value: the variable before it already stands for its value
          i++;
          break;

        default:
          throw new ParserException("Not supported token:: " + token);
        
        }// end of switch_tokenType
      }//End while  
      
      result = currentNode.evaluate(inputs);
    } catch (Exception ex){}
    return result;
  }
}
