/*
 * Walks a program's syntax tree after declaration analysis and works out a type for each
 * expression it visits, storing it on the node with setInferredType. Semantic errors go to the
 * shared Errors collector, and checking then goes on with a fallback type such as object, int or
 * bool, so enclosing expressions can still be checked. The analyze overrides at the bottom send
 * each node kind to its check method: expression checks return the inferred type and statement
 * checks return null. The mutable fields symbols and returnType hold the current scope;
 * checkFuncDef and checkClassDef swap them in and restore them on exit. Subtyping, assignability
 * and joins are asked of TypeHierarchy.
 */
package jalridex.reference.semantic;

import jalridex.common.analysis.SymbolTable;
import jalridex.common.analysis.types.ClassValueType;
import jalridex.common.analysis.types.FuncType;
import jalridex.common.analysis.types.ListValueType;
import jalridex.common.analysis.types.Type;
import jalridex.common.analysis.types.ValueType;
import jalridex.common.astnodes.AssignStmt;
import jalridex.common.astnodes.BinaryExpr;
import jalridex.common.astnodes.BooleanLiteral;
import jalridex.common.astnodes.CallExpr;
import jalridex.common.astnodes.ClassDef;
import jalridex.common.astnodes.Declaration;
import jalridex.common.astnodes.Errors;
import jalridex.common.astnodes.Expr;
import jalridex.common.astnodes.ExprStmt;
import jalridex.common.astnodes.ForStmt;
import jalridex.common.astnodes.FuncDef;
import jalridex.common.astnodes.Identifier;
import jalridex.common.astnodes.IfExpr;
import jalridex.common.astnodes.IfStmt;
import jalridex.common.astnodes.IndexExpr;
import jalridex.common.astnodes.IntegerLiteral;
import jalridex.common.astnodes.ListExpr;
import jalridex.common.astnodes.MemberExpr;
import jalridex.common.astnodes.MethodCallExpr;
import jalridex.common.astnodes.Node;
import jalridex.common.astnodes.NoneLiteral;
import jalridex.common.astnodes.Program;
import jalridex.common.astnodes.ReturnStmt;
import jalridex.common.astnodes.Stmt;
import jalridex.common.astnodes.StringLiteral;
import jalridex.common.astnodes.UnaryExpr;
import jalridex.common.astnodes.VarDef;
import jalridex.common.astnodes.WhileStmt;
import jalridex.reference.AbstractNodeAnalyzer;

import java.util.List;

/** Analyzer that performs JalriDex type checks on all nodes.  Applied after
 *  collecting declarations. */
class TypeChecker extends AbstractNodeAnalyzer {

    /** The current symbol table (changes depending on the function or
     *  class being analyzed). */
    private SymbolTable<Type> symbols;

    /** Collector for errors. */
    private final Errors errors;

    /** The type hierarchy. */
    private final TypeHierarchy typeHierarchy;

    /** Return type of function being analyzed, null at top level. */
    private Type returnType;

    /** The analyzer that performs declaration analysis. */
    private final DeclarationAnalyzer declAnalyzer;

    /** The binary expression being checked and its operand types, used by
     *  the operator checks. */
    private BinaryExpr binaryExpr;
    /**
     * Operand types of binaryExpr, read by the operator helpers. They are only valid between the
     * assignments in checkBinaryExpr and the helper call that follows them.
     */
    private Type leftType;
    private Type rightType;

    /** Creates a type checker using the symbol table of DECLANALYZER as the
     *  initial symbol table, TYPEHIERARCHY for type queries and ERRORS to
     *  receive semantic errors. */
    TypeChecker(DeclarationAnalyzer declAnalyzer, TypeHierarchy typeHierarchy,
                Errors errors) {
        this.typeHierarchy = typeHierarchy;
        this.declAnalyzer = declAnalyzer;
        // Checking starts at global scope. Function and class checks replace this table for the
        // length of their bodies and then put it back.
        this.symbols = declAnalyzer.getGlobals();
        this.errors = errors;
    }

    /**
     * Reports an error at NODE.
     * The message is constructed with MESSAGE and ARGS as for
     * String.format.
     */
    private void reportError(Node node, String message, Object... args) {
        assert message != null;
        // Errors are recorded and never thrown, so callers always go on to compute a type after
        // reporting.
        errors.semError(node, message, args);
    }

    /**
     * Declarations (variables, functions, classes) are checked before the top-level statements,
     * all against the global table. The null result reflects that a program has no type.
     */
    public Type checkProgram(Program program) {
        for (Declaration declaration : program.declarations) {
            dispatchDeclaration(declaration);
        }
        for (Stmt stmt : program.statements) {
            dispatchStmt(stmt);
        }
        return null;
    }

    public Type checkExprStmt(ExprStmt exprStmt) {
        // The expression's type is discarded; only its errors and the inferred types stored on its
        // subtree matter.
        dispatchExpr(exprStmt.expr);
        return null;
    }

    /* Expressions */

    public Type checkIntegerLiteral(IntegerLiteral iL) {
        return iL.setInferredType(Type.INT_TYPE);
    }

    public Type checkBinaryExpr(BinaryExpr binary) {
        Type leftType = (Type) dispatchExpr(binary.left);
        Type rightType = (Type) dispatchExpr(binary.right);

        // Both operands are dispatched before these fields are set, because an operand may itself
        // be a binary expression whose check overwrites them. Setting them earlier would let a
        // nested `a - b` inside `(a - b) < c` replace the outer operand types.
        this.binaryExpr = binary;
        this.leftType = leftType;
        this.rightType = rightType;
        switch (binary.operator) {
            // `+` is absent from this group because it also joins strings and lists
            // (checkConcatenation).
            case "-", "*", "//", "%" -> {
                return checkArithmetic();
            }
            case "<", ">", "<=", ">=" -> {
                return checkComparison();
            }
            case "+" -> {
                return checkConcatenation();
            }
            case "==", "!=" -> {
                return checkEquality();
            }
            case "and", "or" -> {
                return checkLogical();
            }
            case "is" -> {
                return checkIdentity();
            }
            default -> {
                // An operator without a rule throws rather than reporting a semantic error, which
                // stops the whole check.
                throw new UnsupportedOperationException(
                        "No typechecking logic for binary operator: "
                                + binary.operator);
            }
        }
    }

    private Type checkArithmetic () {
        // Only int with int is accepted. On error the result is still int, so `1 - True` reports
        // once and the enclosing expression is checked as if it were an int.
        if (ValueType.INT_TYPE.equals(leftType)
                && ValueType.INT_TYPE.equals(rightType)) {
            return binaryExpr.setInferredType(ValueType.INT_TYPE);
        } else {
            reportError(binaryExpr, "Cannot apply operator `%s` on "
                    + "types `%s` and `%s`", binaryExpr.operator, leftType,
                    rightType);
            return binaryExpr.setInferredType(ValueType.INT_TYPE);
        }
    }

    private Type checkConcatenation () {
        // The left operand must be an int, a str or a list
        if (ValueType.INT_TYPE.equals(leftType) ||
                ValueType.STR_TYPE.equals(leftType) ||
                leftType.isListType()) {
            if (leftType.equals(rightType)) {
                return binaryExpr.setInferredType(leftType);
            } else if (leftType.isListType() && rightType.isListType()) {
                // Reached when both sides are lists whose types are not equal, for example a list
                // of int plus a list of str; the join from TypeHierarchy becomes the element type
                // of the result.
                ValueType e1 = leftType.elementType();
                ValueType e2 = rightType.elementType();

                Type lub = typeHierarchy.join(e1, e2);
                return binaryExpr.setInferredType(new ListValueType(lub));
            } else {
                reportError(binaryExpr, "Cannot apply operator `%s` on "
                                + "types `%s` and `%s`", binaryExpr.operator,
                        leftType, rightType);
                // Fallback after a mismatch: int if either side is int, otherwise object. `1 +
                // "a"` is typed int, and `"a" + [1]` is typed object.
                if (ValueType.INT_TYPE.equals(leftType)
                        || ValueType.INT_TYPE.equals(rightType)) {
                    return binaryExpr.setInferredType(ValueType.INT_TYPE);
                } else {
                    return binaryExpr.setInferredType(ValueType.OBJECT_TYPE);
                }
            }
        } else {
            reportError(binaryExpr, "Cannot apply operator `%s` on "
                            + "types `%s` and `%s`", binaryExpr.operator,
                    leftType, rightType);
            // The left operand is neither int, str nor list, as in `True + 1`. The same fallback
            // applies: `True + 1` is typed int and `True + "a"` is typed object.
            Type possibleType = ValueType.OBJECT_TYPE;
            if (leftType.equals(ValueType.INT_TYPE)
                    || rightType.equals(ValueType.INT_TYPE)) {
                possibleType = ValueType.INT_TYPE;
            }
            return binaryExpr.setInferredType(possibleType);
        }
    }

    private Type checkComparison () {
        // Ordering comparisons accept only two ints. The result is bool whether or not an error
        // was reported.
        if (ValueType.INT_TYPE.equals(leftType)
                && ValueType.INT_TYPE.equals(rightType)) {
            return binaryExpr.setInferredType(ValueType.BOOL_TYPE);
        } else {
            reportError(binaryExpr, "Cannot apply operator `%s` on "
                            + "types `%s` and `%s`", binaryExpr.operator,
                    leftType, rightType);
            return binaryExpr.setInferredType(ValueType.BOOL_TYPE);
        }
    }

    private Type checkEquality() {
        // `==` and `!=` need the left type to be special and the right type to be exactly equal to
        // it, so `1 == True` is reported. This is the reverse of `is`, which requires both sides
        // to be non-special. Every path yields bool.
        if (leftType.isSpecialType()) {
            if (leftType.equals(rightType)) {
                return binaryExpr.setInferredType(ValueType.BOOL_TYPE);
            } else {
                reportError(binaryExpr, "Cannot apply operator `%s` on "
                                + "types `%s` and `%s`", binaryExpr.operator,
                        leftType, rightType);
                return binaryExpr.setInferredType(ValueType.BOOL_TYPE);
            }
        } else {
            reportError(binaryExpr, "Cannot apply operator `%s` on "
                            + "types `%s` and `%s`", binaryExpr.operator,
                    leftType, rightType);
            return binaryExpr.setInferredType(ValueType.BOOL_TYPE);
        }
    }

    private Type checkIdentity() {
        // `is` is accepted only when neither operand type is special; either side being special
        // reports.
        if (!leftType.isSpecialType()
                && !rightType.isSpecialType()) {
            return binaryExpr.setInferredType(ValueType.BOOL_TYPE);
        } else {
            reportError(binaryExpr, "Cannot apply operator `%s` on "
                            + "types `%s` and `%s`", binaryExpr.operator,
                    leftType, rightType);
            return binaryExpr.setInferredType(ValueType.BOOL_TYPE);
        }
    }

    private Type checkLogical() {
        // `and`/`or` require bool on both sides; the result stays bool even after an error.
        if (ValueType.BOOL_TYPE.equals(leftType)
                && ValueType.BOOL_TYPE.equals(rightType)) {
            return binaryExpr.setInferredType(ValueType.BOOL_TYPE);
        } else {
            reportError(binaryExpr, "Cannot apply operator `%s` on "
                            + "types `%s` and `%s`", binaryExpr.operator,
                    leftType, rightType);
            return binaryExpr.setInferredType(ValueType.BOOL_TYPE);
        }
    }

    public Type checkIdentifier(Identifier id) {
        String name = id.name;
        // Missing names are reported, and so are entries that are not value types. In both cases
        // the fallback is object, so uses of the name keep checking.
        Type type = symbols.get(name);

        if (type != null && type.isValueType()) {
            return id.setInferredType(type);
        } else {
            reportError(id, "Not a variable: " + name);
            return id.setInferredType(Type.OBJECT_TYPE);
        }
    }

    public Type checkStringLiteral(StringLiteral sL) {
        return sL.setInferredType(Type.STR_TYPE);
    }

    public Type checkBooleanLiteral(BooleanLiteral bL) {
        return bL.setInferredType(Type.BOOL_TYPE);
    }

    public Type checkNoneLiteral(NoneLiteral nL) {
        return nL.setInferredType(ValueType.NONE_TYPE);
    }

    public Type checkUnaryExpr(UnaryExpr unary) {
        Type targetType;
        String op = unary.operator;
        // The operand is checked before the operator is examined, so errors inside it are reported
        // even for an unsupported operator.
        Type operandType = (Type) dispatchExpr(unary.operand);
        // `-` requires int and yields int; `not` requires bool and yields bool. The result type
        // depends only on the operator, even after an error.
        switch (op) {
            case "-" -> {
                if (ValueType.INT_TYPE.equals(operandType)) {
                    targetType = ValueType.INT_TYPE;
                } else {
                    reportError(unary, "Cannot apply operator `%s` on type `%s`",
                            unary.operator, operandType);
                    targetType = ValueType.INT_TYPE;
                }
                return unary.setInferredType(targetType);
            }
            case "not" -> {
                if (ValueType.BOOL_TYPE.equals(operandType)) {
                    targetType = ValueType.BOOL_TYPE;
                } else {
                    reportError(unary, "Cannot apply operator `%s` on type `%s`",
                            unary.operator, operandType);
                    targetType = ValueType.BOOL_TYPE;
                }
                return unary.setInferredType(targetType);
            }
            default -> throw new UnsupportedOperationException(
                    "No typechecking logic for unary operator: " + unary.operator);
        }
    }

    /** Check that RHS is assignable to LHSTYPE, and report an error at
     *  PARENT otherwise.  DISPATCH indicates whether RHS still needs to be
     *  dispatched; otherwise its already inferred type is used.
     *  ERRORSUFFIX is appended to the error message. */
    private void checkAssignable(Node parent, Type lhsType,
                                 Expr rhs, boolean dispatch,
                                 String errorSuffix) {
        // With dispatch false, RHS must already have been dispatched so its inferred type is set
        // (the assert checks this). Assignments and calls pass false because they dispatch their
        // values earlier. Dispatching a second time would repeat every error inside the value.
        Type rhsType = dispatch ? (Type) dispatchExpr(rhs) : rhs.getInferredType();
        assert rhsType != null;
        // Besides subtyping, TypeHierarchy.isAssignable accepts <None> for a target that is not
        // special, <Empty> for a list target, and a list of <None> for a list whose element type
        // accepts <None>.
        if (!typeHierarchy.isAssignable(rhsType, lhsType)) {
            reportError(parent, "Expected type `%s`; got type `%s`%s",
                lhsType, rhsType, errorSuffix);
        }
    }

    /** Dispatch RHS and check that it is assignable to LHSTYPE, reporting
     *  an error at PARENT otherwise. */
    private void checkExprAssignable(Node parent, Type lhsType, Expr rhs) {
        // Fresh expressions, such as variable initializers and return values, are dispatched
        // exactly once here.
        checkAssignable(parent, lhsType, rhs, true, "");
    }

    /** Checks the assignment to ID from node PARENT.  Reports an error if
     *  ID is not declared in the current scope.  Returns the type of ID,
     *  or null if ID is not a variable. */
    private Type checkAssignTarget(Node parent, Identifier id) {
        String name = id.name;
        Type type = symbols.get(name);

        // Used by for loops. A non-variable returns null, which makes the caller skip the
        // element-type check.
        if (type == null || !type.isValueType()) {
            reportError(parent, "Not a variable: " + name);
            return null;
        }
        // A name found only through an enclosing scope is reported, but its type is still returned
        // so the loop variable's type can be checked.
        if (!symbols.declares(name)) {
            reportError(id, "Cannot assign to variable that is not "
                    + "explicitly " + "declared in this scope: %s", name);
        }
        return type;
    }

    public Type checkVarDef(VarDef varDef) {
        String name = varDef.var.identifier.name;
        // The variable's type comes from the table that declaration analysis filled, not from the
        // annotation node; only the initial value is checked here.
        Type type = symbols.get(name);
        if (type == null || !type.isValueType()) {
            // A missing entry is only expected after declaration analysis has already reported a
            // problem, so nothing more is reported.
            assert errors.hasErrors() :
                    "Var type can only be missing if there were previous errors";
            return null;
        }
        checkExprAssignable(varDef, type, varDef.value);
        return null;
    }

    public Type checkAssignStmt(AssignStmt assign) {
        // The value is dispatched once, before the targets. This lets each target compare against
        // the same inferred type with dispatch set to false. `x = y = 1` has two targets and
        // checks `1` against each.
        dispatchExpr(assign.value);
        for (Expr e : assign.targets) {
            Type type = (Type) dispatchExpr(e);
            if (type != null) {
                // Two checks per target: the value's type against the target's type, then the form
                // of the target through assignTargetChecker.
                checkAssignable(assign, type, assign.value, false, "");
                assignTargetChecker.dispatchExpr(e);
            } else {
                assert errors.hasErrors() :
                        "Var type can only be missing if there were previous errors";
            }
        }
        // a multiple assignment may not have [<None>] on its right-hand side
        if (!(assign.hasError()) && assign.targets.size() > 1) {
            Type type = assign.value.getInferredType();
            if (type.isListType()
                    && (Type.NONE_TYPE.equals(type.elementType()))) {
                    reportError(assign, "Right-hand side of multiple assignment may not be [<None>]");
            }
        }
        return null;
    }

    public Type checkIndexExpr(IndexExpr indexExpr) {
        // Both sub-expressions are dispatched first, so an invalid index is reported even when the
        // indexed value is also invalid.
        Type listType = (Type) dispatchExpr(indexExpr.list);
        Type indexType = (Type) dispatchExpr(indexExpr.index);

        // A string indexed by an int gives str, and a list gives its element type: `[[1]][0]` is a
        // list of int. A non-int index is reported, but the result type stays as if the index were
        // valid. So `"abc"[True]` is still typed str.
        if (ValueType.STR_TYPE.equals(listType)) {
            if (!ValueType.INT_TYPE.equals(indexType)) {
                reportError(indexExpr, "Index is of non-integer type `%s`",
                        indexType);
            }
            return indexExpr.setInferredType(ValueType.STR_TYPE);
        } else if (listType.isListType()) {
            if (!ValueType.INT_TYPE.equals(indexType)) {
                reportError(indexExpr, "Index is of non-integer type `%s`",
                        indexType);
            }
            return indexExpr.setInferredType(listType.elementType());
        } else {
            // Anything else, for example an int or an object, cannot be indexed and falls back to
            // object.
            reportError(indexExpr, "Cannot index into type `%s`", listType);
            return indexExpr.setInferredType(ValueType.OBJECT_TYPE);
        }
    }

    /** Analyzer for checking assignment targets. */
    private final AbstractNodeAnalyzer<Boolean> assignTargetChecker =
            new AbstractNodeAnalyzer<Boolean>() {

                // Only identifiers, index expressions and member expressions are handled here. The
                // anonymous class reads the outer symbols field when it is called, so it sees
                // whichever function or class scope is current at that moment.
                @Override
                public Boolean analyze(Identifier id) {
                    return checkIdentifierTarget(id);
                }

                @Override
                public Boolean analyze(IndexExpr lhs) {
                    return checkIndexTarget(lhs);
                }

                @Override
                public Boolean analyze(MemberExpr lhs) {
                    return checkMemberTarget(lhs);
                }

                /** Member targets are accepted without further checks. */
                public Boolean checkMemberTarget(MemberExpr lhs) {
                    // The member's existence and kind were already checked when the target was
                    // dispatched through checkMemberExpr.
                    return true;
                }

                public Boolean checkIndexTarget(IndexExpr lhs) {
                    // The target was dispatched before this runs, so its list part already has an
                    // inferred type. A string can be indexed for reading, but `s[0] = "x"` with s
                    // of type str is reported here as not a list type.
                    Type type = lhs.list.getInferredType();

                    if (type.isListType()) {
                        return true;
                    } else {
                        reportError(lhs, "`%s` is not a list type", type);
                        return false;
                    }
                }

                public Boolean checkIdentifierTarget(Identifier id) {
                    String name = id.name;

                    // An identifier whose node already has an error is accepted without adding a
                    // second message for the same name.
                    if (id.hasError()) {
                        return true;
                    } else if (symbols.declares(name)) {
                        return true;
                    } else {
                        reportError(id, "Cannot assign to variable that is not "
                                + "explicitly " + "declared in this scope: %s", name);
                        return false;
                    }
                }
            };

    /** Looks up the member named by MEMBEREXPR in the class of its object.
     *  ATTR is true when an attribute is expected and false when a method
     *  is expected.  Reports an error at PARENT and returns null if the
     *  object is not of a class type or the class has no member of the
     *  expected kind with that name; otherwise returns the member type. */
    private Type getMemberType(Node parent, MemberExpr memberExpr, boolean attr) {
        // The object is dispatched here, so callers must not dispatch memberExpr.object
        // themselves. Only class-value types other than <None> and <Empty> get a member lookup.
        // The class is found by name in the current table, and the member in that class's members
        // table.
        Type objectType = (Type) dispatchExpr(memberExpr.object);

        String errorMsg = (attr) ? "There is no attribute named `%s` in class `%s`" :
                "There is no method named `%s` in class `%s`";

        // Only class-value types other than <None> and <Empty> have members; list types and
        // other types fall into the error branch below.
        if (objectType instanceof ClassValueType classType
                && !Type.NONE_TYPE.equals(classType) && !Type.EMPTY_TYPE.equals(classType)) {
            Type type = symbols.get(classType.className());
            assert type instanceof ClassSymbol :
                    "An expression can only be assigned a class-type if that "
                            + "class is defined";
            ClassSymbol classSymbol = (ClassSymbol) type;
            String memberName = memberExpr.member.name;
            Type memberType = classSymbol.members.get(memberName);
            if (memberType == null) {
                reportError(parent, errorMsg, memberName, classType);
                return null;
            }
            // A member of the wrong kind gets the same message as a missing one: asking for
            // attribute `f` when `f` is a method says there is no attribute named `f`.
            if (memberType.isFuncType()) {
                if (attr) {
                    reportError(parent, errorMsg, memberName, classType);
                    return null;
                } else {
                    return memberType;
                }
            } else {
                if (attr) {
                    return memberType;
                } else {
                    reportError(parent, errorMsg, memberName, classType);
                    return null;
                }
            }
        } else {
            reportError(parent, "Cannot access member of non-class type `%s`", objectType);
            return null;
        }
    }

    public Type checkMemberExpr(MemberExpr memberExpr) {
        // Asks for an attribute. When getMemberType returns null it has already reported the
        // problem, so object is used as the fallback.
        Type type = getMemberType(memberExpr, memberExpr, true);

        if (type != null) {
            assert type.isValueType() :
                    "getMemberType() returns non-null only if there are no errors";
            return memberExpr.setInferredType(type);
        } else {
            return memberExpr.setInferredType(ValueType.OBJECT_TYPE);
        }
    }

    public Type checkCallExpr(CallExpr callExpr) {
        // The arguments are dispatched once and before the callee is resolved, so their subtrees
        // get types and errors even when the call itself is invalid. The per-argument checks below
        // reuse these types.
        for (Expr expr : callExpr.args) {
            dispatchExpr(expr);
        }

        Identifier id = callExpr.function;
        String name = id.name;
        // The callee name is read straight from the table and not through checkIdentifier, which
        // would reject a function name as not a variable. Its inferred type is set only when it
        // resolves to a function.
        Type type = symbols.get(name);

        if (type != null && type instanceof FuncType funcType) {
            int expectNum = funcType.parameters.size();
            ValueType returnType = funcType.returnType;

            // A wrong count skips all per-argument checks. `f(1, 2)` for a one-parameter function
            // reports only "Expected 1 arguments; got 2". The parameter index in messages starts
            // at 0.
            if (expectNum != callExpr.args.size()) {
                reportError(callExpr,
                        "Expected %d arguments; got %d", expectNum,
                        callExpr.args.size());
            } else {
                for (int i = 0; i < expectNum; i++) {
                    checkAssignable(callExpr, funcType.getParamType(i),
                            callExpr.args.get(i), false, " in parameter " + i);
                }
            }
            id.setInferredType(funcType);
            return callExpr.setInferredType(returnType);
        } else if (type != null && type instanceof ClassSymbol classSymbol) {
            // A class name is a constructor call. Its __init__ takes only self, so zero arguments
            // are expected: `C(1)` reports "Expected 0 arguments; got 1" but is still typed as C.
            Type initType = classSymbol.members.get("__init__");
            assert initType != null && initType instanceof FuncType :
                    "Every class must have an __init__ method";
            FuncType initFunc = (FuncType) initType;
            assert initFunc.parameters.size() == 1 :
                    "__init__ methods must take only the self argument";

            if (callExpr.args.size() > 0) {
                reportError(callExpr, "Expected %d arguments; got %d", 0,
                        callExpr.args.size());
            }
            return callExpr.setInferredType(classSymbol.classType);
        } else {
            reportError(callExpr,
                    "Not a function or class: " + callExpr.function.name);
            return callExpr.setInferredType(ValueType.OBJECT_TYPE);
        }
    }

    public Type checkMethodCallExpr(MethodCallExpr methodCallExpr) {
        // The arguments are dispatched before getMemberType dispatches the receiver object, so
        // each is checked exactly once.
        for (Expr expr : methodCallExpr.args) {
            dispatchExpr(expr);
        }
        Type methodType =
                getMemberType(methodCallExpr, methodCallExpr.method, false);

        if (methodType != null) {
            assert methodType instanceof FuncType :
                    "getMemberType() returns non-null only if there are no errors";
            FuncType funcType = (FuncType) methodType;

            int expectNum = funcType.parameters.size();
            ValueType returnType = funcType.returnType;
            // The formal parameters include self, which the receiver supplies. For `def m(self, x:
            // int)`, two parameters are expected: `o.m(1)` matches, while `o.m()` reports
            // "Expected 1 arguments; got 0".
            if (expectNum != methodCallExpr.args.size() + 1) {
                // the first argument is for the object
                reportError(methodCallExpr,
                        "Expected %d arguments; got %d", expectNum - 1,
                        methodCallExpr.args.size());
            } else {
                assert funcType.parameters.size() > 0 :
                        "Methods must have at least one formal parameter";
                assert typeHierarchy.isAssignable(
                        methodCallExpr.method.object.getInferredType(),
                        funcType.getParamType(0)) :
                        "If a method is defined in or inherited by a class type," +
                                " then it must conform to the type of the first parameter";
                // Parameter i takes argument i - 1, and messages number explicit arguments from 1
                // because 0 is self. The receiver is only asserted against parameter 0, not
                // reported.
                for (int i = 1; i < expectNum; i++) {
                    checkAssignable(methodCallExpr, funcType.getParamType(i),
                            methodCallExpr.args.get(i - 1), false, " in parameter " + i);
                }
            }
            methodCallExpr.method.setInferredType(funcType);
            return methodCallExpr.setInferredType(returnType);
        }
        // getMemberType has already reported why the method was not found.
        return methodCallExpr.setInferredType(ValueType.OBJECT_TYPE);
    }

    public Type checkReturnStmt(ReturnStmt returnStmt) {
        Expr value = returnStmt.value;
        // returnType is null except while checkFuncDef is checking a function body. A bare
        // `return` counts as returning None, so it is accepted only when None is assignable to the
        // declared return type.
        if (returnType == null) {
            reportError(returnStmt, "Return statement cannot appear at the top level");
        } else if (value != null) {
            checkExprAssignable(returnStmt, returnType, value);
        } else { // value == null
            if (!typeHierarchy.isAssignable(Type.NONE_TYPE, returnType)) {
                reportError(returnStmt, "Expected type `%s`; got `None`", returnType);
            }
        }
        return null;
    }

    public Type checkFuncDef(FuncDef funcDef) {
        String name = funcDef.name.name;
        // The function's type is looked up in the table of the enclosing scope, or of the class
        // when this is a method.
        Type type = symbols.get(name);

        if (type != null && type instanceof FuncType funcType) {
            // The enclosing table and return type are saved and restored afterwards, so a nested
            // function puts back its outer function's scope and return type. The inner
            // declarations are checked before the body, in the function's own table from the
            // declaration analyzer.
            SymbolTable oldEnv = symbols;
            symbols = this.declAnalyzer.getFuncScope(funcDef);
            Type oldReturnType = returnType;
            returnType = funcType.returnType;

            for (Declaration d : funcDef.declarations) {
                dispatchDeclaration(d);
            }

            for (Stmt stmt : funcDef.statements) {
                dispatchStmt(stmt);
            }
            symbols = oldEnv;
            returnType = oldReturnType;
        } else {
            assert errors.hasErrors() :
                    "FuncDef type can only be missing if there were previous errors";
        }
        return null;
    }

    public Type checkClassDef(ClassDef classDef) {
        String name = classDef.name.name;
        Type type = symbols.get(name);

        if (type != null && type instanceof ClassSymbol classSymbol) {
            SymbolTable enclosingEnv = symbols;
            // Inside a class, symbols is the class's members table, so attribute initializers are
            // checked against member types and methods are found there by name. A class body has
            // declarations only, and no statements.
            symbols = classSymbol.members;
            assert returnType == null :
                    "Return type environment should not be defined at the top level";
            for (Declaration decl : classDef.declarations) {
                dispatchDeclaration(decl);
            }
            symbols = enclosingEnv;
        } else {
            assert errors.hasErrors() :
                    "ClassDef type can only be missing if there were previous errors";
        }
        return null;
    }

    public Type checkListExpr(ListExpr listExpr) {
        List<Expr> elements = listExpr.elements;
        for (Expr e : elements) {
            dispatchExpr(e);
        }
        // An empty literal `[]` gets <Empty>, not a list type, which isAssignable accepts for any
        // list target.
        if (elements.isEmpty()) {
            return listExpr.setInferredType(ValueType.EMPTY_TYPE);
        }

        // The element types are joined from left to right. For `[1, 2]`, join(int, int) returns
        // int because int is a subtype of itself, giving a list of int.
        Type lub = elements.get(0).getInferredType();
        for (int i = 1; i < elements.size(); i++) {
            lub = typeHierarchy.join(lub, elements.get(i).getInferredType());
        }
        return listExpr.setInferredType(new ListValueType(lub));
    }

    public Type checkIfExpr(IfExpr ifExpr) {
        Type conditionType = (Type) dispatchExpr(ifExpr.condition);
        // A non-bool condition is reported, but both branches are still checked. The result is the
        // join of the branch types: `1 if c else 2` is int.
        if (!ValueType.BOOL_TYPE.equals(conditionType)) {
            reportError(ifExpr, "Condition expression cannot be of type `%s`", conditionType);
        }
        dispatchExpr(ifExpr.thenExpr);
        dispatchExpr(ifExpr.elseExpr);
        Type lub = typeHierarchy.join(ifExpr.thenExpr.getInferredType(), ifExpr.elseExpr.getInferredType());
        ifExpr.setInferredType(lub);
        return lub;
    }

    public Type checkIfStmt(IfStmt ifStmt) {
        Type conditionType = (Type) dispatchExpr(ifStmt.condition);
        if (!ValueType.BOOL_TYPE.equals(conditionType)) {
            reportError(ifStmt, "Condition expression cannot be of type `%s`", conditionType);
        }

        // Both branches are always checked, whatever the condition's type.
        for (Stmt stmt : ifStmt.thenBody) {
            dispatchStmt(stmt);
        }

        for (Stmt stmt : ifStmt.elseBody) {
            dispatchStmt(stmt);
        }
        return null;
    }

    public Type checkWhileStmt(WhileStmt whileStmt) {
        Type conditionType = (Type) dispatchExpr(whileStmt.condition);
        if (!ValueType.BOOL_TYPE.equals(conditionType)) {
            reportError(whileStmt, "Condition expression cannot be of type `%s`", conditionType);
        }
        // The body is checked once, and even after a bad condition.
        for (Stmt stmt : whileStmt.body) {
            dispatchStmt(stmt);
        }
        return null;
    }

    public Type checkForStmt(ForStmt forStmt) {
        Type iterType = (Type) dispatchExpr(forStmt.iterable);
        // For a list, the element type must be assignable to the loop variable. For a string, the
        // variable must accept str. With x of type str, `for x in [1, 2]` reports "Expected type
        // `str`; got type `int`".
        if (iterType.isListType()) {
            Type idType = checkAssignTarget(forStmt, forStmt.identifier);
            if (idType != null) {
                ValueType actual = iterType.elementType();
                if (!typeHierarchy.isAssignable(actual, idType)) {
                    reportError(forStmt, "Expected type `%s`; got type `%s`",
                            idType, actual);

                } else {
                    // The loop variable's inferred type is set only when the check succeeds.
                    forStmt.identifier.setInferredType(idType);
                }
            }
        } else if (ValueType.STR_TYPE.equals(iterType)) {
            Type idType = checkAssignTarget(forStmt, forStmt.identifier);
            if (idType != null) {
                if (!typeHierarchy.isAssignable(ValueType.STR_TYPE, idType)) {
                    reportError(forStmt, "Expected type `%s`; got type `%s`",
                            idType, ValueType.STR_TYPE);
                } else {
                    forStmt.identifier.setInferredType(idType);
                }
            }
        } else {
            // Any other iterable is reported, but the body below is checked regardless.
            reportError(forStmt, "Cannot iterate over value of type `%s`",
                    iterType);
        }

        for (Stmt stmt : forStmt.body) {
            dispatchStmt(stmt);
        }
        return null;
    }

    /**
     * Each override sends one node kind to its check method and returns its result. Expression
     * checks return a Type and statement checks return null.
     */
    @Override
    public Object analyze(WhileStmt whileStmt) {
        return checkWhileStmt(whileStmt);
    }

    @Override
    public Object analyze(VarDef varDef) {
        return checkVarDef(varDef);
    }

    @Override
    public Object analyze(UnaryExpr unaryExpr) {
        return checkUnaryExpr(unaryExpr);
    }

    @Override
    public Object analyze(StringLiteral stringLiteral) {
        return checkStringLiteral(stringLiteral);
    }

    @Override
    public Object analyze(ReturnStmt returnStmt) {
        return checkReturnStmt(returnStmt);
    }

    /**
     * Entry point for a whole program, which starts in the global table set by the constructor.
     */
    @Override
    public Object analyze(Program program) {
        return checkProgram(program);
    }

    @Override
    public Object analyze(NoneLiteral noneLiteral) {
        return checkNoneLiteral(noneLiteral);
    }

    @Override
    public Object analyze(MethodCallExpr methodCallExpr) {
        return checkMethodCallExpr(methodCallExpr);
    }

    @Override
    public Object analyze(MemberExpr memberExpr) {
        return checkMemberExpr(memberExpr);
    }

    @Override
    public Object analyze(ListExpr listExpr) {
        return checkListExpr(listExpr);
    }

    @Override
    public Object analyze(IntegerLiteral integerLiteral) {
        return checkIntegerLiteral(integerLiteral);
    }

    @Override
    public Object analyze(IndexExpr indexExpr) {
        return checkIndexExpr(indexExpr);
    }

    @Override
    public Object analyze(IfStmt ifStmt) {
        return checkIfStmt(ifStmt);
    }

    @Override
    public Object analyze(IfExpr ifExpr) {
        return checkIfExpr(ifExpr);
    }

    @Override
    public Object analyze(Identifier identifier) {
        return checkIdentifier(identifier);
    }

    @Override
    public Object analyze(FuncDef funcDef) {
        return checkFuncDef(funcDef);
    }

    @Override
    public Object analyze(ForStmt forStmt) {
        return checkForStmt(forStmt);
    }

    @Override
    public Object analyze(ExprStmt exprStmt) {
        return checkExprStmt(exprStmt);
    }

    @Override
    public Object analyze(ClassDef classDef) {
        return checkClassDef(classDef);
    }

    @Override
    public Object analyze(CallExpr callExpr) {
        return checkCallExpr(callExpr);
    }

    @Override
    public Object analyze(BooleanLiteral booleanLiteral) {
        return checkBooleanLiteral(booleanLiteral);
    }

    @Override
    public Object analyze(BinaryExpr binaryExpr) {
        return checkBinaryExpr(binaryExpr);
    }

    /**
     * An assignment's targets are checked against its value, and then their form is checked by
     * assignTargetChecker.
     */
    @Override
    public Object analyze(AssignStmt assignStmt) {
        return checkAssignStmt(assignStmt);
    }

}
