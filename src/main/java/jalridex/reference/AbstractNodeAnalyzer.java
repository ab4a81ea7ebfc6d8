package jalridex.reference;

import jalridex.common.astnodes.AssignStmt;
import jalridex.common.astnodes.BinaryExpr;
import jalridex.common.astnodes.BooleanLiteral;
import jalridex.common.astnodes.CallExpr;
import jalridex.common.astnodes.ClassDef;
import jalridex.common.astnodes.ClassType;
import jalridex.common.astnodes.Declaration;
import jalridex.common.astnodes.Expr;
import jalridex.common.astnodes.ExprStmt;
import jalridex.common.astnodes.ForStmt;
import jalridex.common.astnodes.FuncDef;
import jalridex.common.astnodes.GlobalDecl;
import jalridex.common.astnodes.Identifier;
import jalridex.common.astnodes.IfExpr;
import jalridex.common.astnodes.IfStmt;
import jalridex.common.astnodes.IndexExpr;
import jalridex.common.astnodes.IntegerLiteral;
import jalridex.common.astnodes.ListExpr;
import jalridex.common.astnodes.ListType;
import jalridex.common.astnodes.Literal;
import jalridex.common.astnodes.MemberExpr;
import jalridex.common.astnodes.MethodCallExpr;
import jalridex.common.astnodes.Node;
import jalridex.common.astnodes.NonLocalDecl;
import jalridex.common.astnodes.NoneLiteral;
import jalridex.common.astnodes.Program;
import jalridex.common.astnodes.ReturnStmt;
import jalridex.common.astnodes.Stmt;
import jalridex.common.astnodes.StringLiteral;
import jalridex.common.astnodes.TypeAnnotation;
import jalridex.common.astnodes.TypedVar;
import jalridex.common.astnodes.UnaryExpr;
import jalridex.common.astnodes.VarDef;
import jalridex.common.astnodes.WhileStmt;

/** A walker over the AST: analyze(X) handles a node of class X and, unless
 *  overridden, returns defaultAction(X).  The dispatch methods call the
 *  analyze method of the node's own class. */
public class AbstractNodeAnalyzer<T> {

    /** Analyzes a Program node. */
    public T analyze(Program node) {
        // Each analyze overload falls back to defaultAction, so a subclass overrides only the node
        // classes it handles and gets null for the rest.
        return defaultAction(node);
    }

    /** Analyzes a ClassDef node. */
    public T analyze(ClassDef node) {
        return defaultAction(node);
    }

    /** Analyzes a FuncDef node. */
    public T analyze(FuncDef node) {
        return defaultAction(node);
    }

    /** Analyzes a VarDef node. */
    public T analyze(VarDef node) {
        return defaultAction(node);
    }

    /** Analyzes a GlobalDecl node. */
    public T analyze(GlobalDecl node) {
        return defaultAction(node);
    }

    /** Analyzes a NonLocalDecl node. */
    public T analyze(NonLocalDecl node) {
        return defaultAction(node);
    }

    /** Analyzes a TypedVar node. */
    public T analyze(TypedVar node) {
        return defaultAction(node);
    }

    /** Analyzes a ClassType node. */
    public T analyze(ClassType node) {
        return defaultAction(node);
    }

    /** Analyzes a ListType node. */
    public T analyze(ListType node) {
        return defaultAction(node);
    }

    /** Analyzes a ExprStmt node. */
    public T analyze(ExprStmt node) {
        return defaultAction(node);
    }

    /** Analyzes a AssignStmt node. */
    public T analyze(AssignStmt node) {
        return defaultAction(node);
    }

    /** Analyzes a IfStmt node. */
    public T analyze(IfStmt node) {
        return defaultAction(node);
    }

    /** Analyzes a WhileStmt node. */
    public T analyze(WhileStmt node) {
        return defaultAction(node);
    }

    /** Analyzes a ForStmt node. */
    public T analyze(ForStmt node) {
        return defaultAction(node);
    }

    /** Analyzes a ReturnStmt node. */
    public T analyze(ReturnStmt node) {
        return defaultAction(node);
    }

    /** Analyzes a Identifier node. */
    public T analyze(Identifier node) {
        return defaultAction(node);
    }

    /** Analyzes a BinaryExpr node. */
    public T analyze(BinaryExpr node) {
        return defaultAction(node);
    }

    /** Analyzes a UnaryExpr node. */
    public T analyze(UnaryExpr node) {
        return defaultAction(node);
    }

    /** Analyzes a CallExpr node. */
    public T analyze(CallExpr node) {
        return defaultAction(node);
    }

    /** Analyzes a MethodCallExpr node. */
    public T analyze(MethodCallExpr node) {
        return defaultAction(node);
    }

    /** Analyzes a MemberExpr node. */
    public T analyze(MemberExpr node) {
        return defaultAction(node);
    }

    /** Analyzes a IndexExpr node. */
    public T analyze(IndexExpr node) {
        return defaultAction(node);
    }

    /** Analyzes a ListExpr node. */
    public T analyze(ListExpr node) {
        return defaultAction(node);
    }

    /** Analyzes a IfExpr node. */
    public T analyze(IfExpr node) {
        return defaultAction(node);
    }

    /** Analyzes a IntegerLiteral node. */
    public T analyze(IntegerLiteral node) {
        return defaultAction(node);
    }

    /** Analyzes a BooleanLiteral node. */
    public T analyze(BooleanLiteral node) {
        return defaultAction(node);
    }

    /** Analyzes a StringLiteral node. */
    public T analyze(StringLiteral node) {
        return defaultAction(node);
    }

    /** Analyzes a NoneLiteral node. */
    public T analyze(NoneLiteral node) {
        return defaultAction(node);
    }

    /** Result for a node that has no handler of its own: null. */
    public T defaultAction(Node node) {
        // Override this to give unhandled nodes a result other than null; every analyze overload
        // that is not overridden returns it.
        return null;
    }

    /** Returns the analysis of NODE by its own class. */
    public T dispatchNode(Node node) {
        // This is double dispatch: the node's dispatch calls analyze(this) from inside its own
        // class, so the overload follows the node's runtime class, not the static type of NODE.
        return node.dispatch(this);
    }

    /** Returns the analysis of NODE by its own class. */
    public T dispatchDeclaration(Declaration node) {
        // Same as dispatchNode; the typed variants differ only in the parameter type they accept.
        return node.dispatch(this);
    }

    /** Returns the analysis of NODE by its own class. */
    public T dispatchStmt(Stmt node) {
        return node.dispatch(this);
    }

    /** Returns the analysis of NODE by its own class. */
    public T dispatchExpr(Expr node) {
        return node.dispatch(this);
    }

    /** Returns the analysis of NODE by its own class. */
    public T dispatchLiteral(Literal node) {
        // A Literal reaches the same overload whether it comes through here, dispatchExpr or
        // dispatchNode.
        return node.dispatch(this);
    }

    /** Returns the analysis of NODE by its own class. */
    public T dispatchTypeAnnotation(TypeAnnotation node) {
        // ClassType and ListType nodes arrive at their own overloads from here.
        return node.dispatch(this);
    }
}
