/*
 * Represents one node of a parsed condition tree and evaluates it against answers keyed by
 * variable name. A node is either a leaf comparing two tokens or an inner node whose children are
 * joined by && or ||. The leaf flag, set by the setters, decides which pair of fields the operand
 * checks and evaluate read. Inner nodes lacking an operator or a right child act as wrappers,
 * which evaluate and toString pass through via the left child. Number comparisons convert the
 * answer with extractLong, while string comparisons go through the answer's match method.
 */
package de.talletec.qu.crowdmaqa.android.util.expression;

import de.talletec.qu.crowdmaqa.android.model.AnswerDetails;
import de.talletec.qu.crowdmaqa.android.util.expression.ExpressionLexer.Token;
import de.talletec.qu.crowdmaqa.android.util.expression.ExpressionLexer.TokenType;

import java.util.HashMap;

public final class ExpressionNode {

    /**
     * leftChild and rightChild matter only when leaf is false; leftToken and rightToken matter
     * only when it is true.
     */
    private ExpressionNode leftChild;
    private ExpressionNode rightChild;
    private Token leftToken;
    /**
     * The parser in the same package assigns operator and rightToken directly, and assigning
     * rightToken leaves leaf unchanged.
     */
    Token operator;
    Token rightToken;
    boolean leaf;

    /**
     * This is an inner class rather than a static one, so it is created through a node instance,
     * as in temp.new InvalidOperandException.
     */
    public final class MissingValueException extends Exception {
        public MissingValueException(String msg_) {
            super(msg_);
        }
    }

    public final class InvalidOperandException extends Exception {
        public InvalidOperandException(String msg_) {
            super(msg_);
        }
    }

    /**
     * Tries the answer forms in order: a single selection whose name parses as a number, then the
     * free text, then the first entry of getValues. More than one selection returns null at once,
     * without looking at the free text. A selection or free text that does not parse falls through
     * to the next form, so a selection named `abc` with free text `42` gives 42.
     */
    private static Long extractLong(AnswerDetails answer) {
        if (answer.getSelectionValues() != null && answer.getSelectionValues().size() > 0) {
            if (answer.getSelectionValues().size() > 1) {
                return null;
            }
            try {
                return Long.parseLong(answer.getSelectionValues().get(0).getName());
            } catch (Exception ex) {
                // rubbish.
            }
        }
        if (answer.getFreetext() != null) {
            try {                
                return Long.parseLong(answer.getFreetext());
            } catch (Exception ex) {
                // rubbish.
            }
        }
        if (answer.getValues() != null && answer.getValues().size() > 0) {
            return Long.valueOf(answer.getValues().get(0).getValue());
        }
        return null;
    }

    /**
     * Makes the node a leaf, so the operand checks read its tokens from then on.
     */
    public final void setLeftToken(Token token) {
        this.leftToken = token;
        this.leaf = true;
    }

    /**
     * Makes the node inner, so the operand checks read its children instead of any tokens.
     */
    public final void setLeftChild(ExpressionNode node) {
        this.leftChild = node;
        this.leaf = false;
    }

    /**
     * Checks whichever pair the leaf flag selects, which lets the parser ask the same question of
     * a comparison and of a connective.
     */
    public final boolean hasRightOperand() {
        if (this.leaf) {
            return this.rightToken != null;
        } else {
            return this.rightChild != null;
        }
    }

    public final boolean evaluate(HashMap<String, AnswerDetails> inputTokens) throws MissingValueException, InvalidOperandException {
        ExpressionNode temp = this;
        // Walks down left children past wrappers instead of recursing. Only a node with both an
        // operator and a right child is evaluated as && or ||, and Java's operators skip the right
        // subtree when the left side already decides the result.
        while (true) {
            if (temp.leaf) {
                break;
            } else {
                if (temp.operator != null && temp.rightChild != null) {
                    switch (temp.operator.type) {
                        case OP_AND:
                            return temp.leftChild.evaluate(inputTokens) && temp.rightChild.evaluate(inputTokens);
                        case OP_OR:
                            return temp.leftChild.evaluate(inputTokens) || temp.rightChild.evaluate(inputTokens);
                        default:
                            throw temp.new InvalidOperandException("Unknow statement"); 
                    }
                } else {
                    temp = temp.leftChild;
                }
            }
        }

        Token variable_ = null;
        Token value_ = null;
        boolean variableLeft_ = false;

        // Exactly one side must be a variable and the other a number or a string, so `$A == $B` or
        // `1 == 2` throws.
        if ((temp.leftToken.type == (TokenType.VARIABLE))
                && ((temp.rightToken.type == TokenType.VAL_LONG)
                || (temp.rightToken.type == TokenType.VAL_STRING))) {
            variable_ = temp.leftToken;
            value_ = temp.rightToken;
            variableLeft_ = true;
        } else if ((temp.rightToken.type == (TokenType.VARIABLE))
                && ((temp.leftToken.type == TokenType.VAL_LONG)
                || (temp.leftToken.type == TokenType.VAL_STRING))) {
            variable_ = temp.rightToken;
            value_ = temp.leftToken;
            variableLeft_ = false;
        } else {
            throw temp.new InvalidOperandException("Variable & value are not detected.");
        }

        if (!inputTokens.containsKey(variable_.text)) {
            throw temp.new MissingValueException("Value for :" + variable_.text + ": is not specified.");
        }

        boolean result_ = true;
        if (value_.type == TokenType.VAL_STRING) {
            // Strings support only == and !=; for these, whether the answer equals the text is
            // decided by the answer's match method.
            if ((temp.operator.type != TokenType.OP_EQUALL) && (temp.operator.type != TokenType.OP_NOT_EQUALL)) {
                throw temp.new InvalidOperandException("Strings values can be compare by == operand.");
            }
            switch (temp.operator.type) {
                case OP_EQUALL:
                    result_ = inputTokens.get(variable_.text).match(value_.text);
                    break;
                case OP_NOT_EQUALL:
                    result_ = !(inputTokens.get(variable_.text).match(value_.text));
                    break;
                default:
                    throw temp.new InvalidOperandException("Unknow statement"); 
            }
        } else if (value_.type == TokenType.VAL_LONG) {
            // Digits beyond the long range make parseLong throw NumberFormatException.
            long input = Long.parseLong(value_.text);
            Long answer = extractLong(inputTokens.get(variable_.text));
            if (answer == null) {
                throw temp.new InvalidOperandException("Answer can not transfer to Long");
            }

            switch (temp.operator.type) {
                case OP_EQUALL:
                    // answer is unboxed here, so == and != compare numbers, not object identity.
                    result_ = input == answer;
                    break;
                case OP_NOT_EQUALL:
                    result_ = input != answer;
                    break;
                case OP_BIGGER:
                    // The ordering operators flip when the variable is on the right. For `5 > $A`
                    // with an answer of 3, the test is input > answer, that is 5 > 3, which is
                    // true.
                    result_ = variableLeft_ ? answer > input : input > answer;
                    break;
                case OP_BIGGER_EQUALL:
                    result_ = variableLeft_ ? answer >= input : input >= answer;
                    break;
                case OP_SMALLER:
                    result_ = variableLeft_ ? answer < input : input < answer;
                    break;
                case OP_SAMLLER_EQUALL:
                    result_ = variableLeft_ ? answer <= input : input <= answer;
                    break;
                default:
                    throw temp.new InvalidOperandException("Unknow statement"); 
            }

        } else {
            throw temp.new InvalidOperandException("Unknow statement"); 
        }

        return result_;
    }

    public final void setRightChild(ExpressionNode node) {
        this.rightChild = node;
        this.leaf = false;
    }

    public final boolean hasLeftOperand() {
        if (this.leaf) {
            return this.leftToken != null;
        } else {
            return this.leftChild != null;
        }
    }

    /**
     * Uses the same wrapper descent as evaluate. XXX marks a connective still missing its right
     * side, and NULL marks a node with no left child or any other field combination.
     */
    @Override
    public final String toString() {
        ExpressionNode temp = this;
        while (true) {
            if (temp.leaf) {
                break;
            } else {
                if (temp.leftChild == null) {
                    return "NULL";
                }
                if (temp.operator == null && temp.rightChild == null) {
                    temp = temp.leftChild;
                } else if (temp.leftChild != null && temp.operator != null && temp.rightChild == null) {
                    return "(" + temp.leftChild.toString() + " " + temp.operator.text + " XXX " + ")";
                } else if (temp.leftChild != null && temp.operator != null && temp.rightChild != null) {
                    return "(" + temp.leftChild.toString() + " " + temp.operator.text + " " + temp.rightChild.toString() + ")";
                } else {
                    return "NULL";
                }
            }
        }
        return "(" + temp.leftToken.text + " " + temp.operator.text + " " + temp.rightToken.text + ")";
    }
}
