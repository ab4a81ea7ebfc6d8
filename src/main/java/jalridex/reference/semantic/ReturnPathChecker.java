/*
 * Reports each function or method whose declared return type reports isSpecialType and whose body
 * can finish without returning. Dispatching a statement yields whether it returns on every path: a
 * return yields true, an if only when both branches do, and every other statement false through
 * defaultAction, so a return inside a loop does not count. blockAlwaysReturns is true once any
 * statement in a block yields true; the walk descends through classes into functions and their
 * nested functions.
 */
package jalridex.reference.semantic;

import jalridex.common.analysis.types.ValueType;
import jalridex.common.astnodes.ClassDef;
import jalridex.common.astnodes.Declaration;
import jalridex.common.astnodes.Errors;
import jalridex.common.astnodes.FuncDef;
import jalridex.common.astnodes.IfStmt;
import jalridex.common.astnodes.Node;
import jalridex.common.astnodes.Program;
import jalridex.common.astnodes.ReturnStmt;
import jalridex.common.astnodes.Stmt;
import jalridex.reference.AbstractNodeAnalyzer;

import java.util.List;

class ReturnPathChecker extends AbstractNodeAnalyzer {

    private final Errors errors;

    ReturnPathChecker(Errors errors) {
        this.errors = errors;
    }

    public Boolean noReturnByDefault(Node node) {
        return false;
    }

    public Boolean checkProgram(Program program) {
        for (Declaration decl: program.declarations) {
            dispatchDeclaration(decl);
        }
        return true;
    }

    // -> Boolean : whether we will return for sure
    private boolean blockAlwaysReturns(List<Stmt> block) {
        for (Stmt stmt: block) {
            // Statements after the first always-returning one are not visited.
            if ((Boolean) dispatchStmt(stmt)) {
                return true;
            }
        }
        return false;
    }

    public Boolean checkReturn(ReturnStmt node) {
        return true;
    }

    /**
     * An empty else body yields false, so if c: return 1 with no else does not count as returning.
     */
    public Boolean checkIf(IfStmt node) {
        // for elif(chain of if statement), we have nested IfStmt in elseBody
        // blockAlwaysReturns covers that through the nested IfStmt
        return blockAlwaysReturns(node.thenBody) && blockAlwaysReturns(node.elseBody);
    }




    public Boolean checkFunc(FuncDef funcDef) {
        for (Declaration decl: funcDef.declarations) {
            dispatchDeclaration(decl);
        }
        // Functions with other return types are not checked themselves, though their nested
        // declarations above still are.
        if (ValueType.annotationToValueType(funcDef.returnType).isSpecialType()) {
            if (!blockAlwaysReturns(funcDef.statements)) {
                errors.semError(funcDef.name, "All paths in this function/method must have a return statement: %s", funcDef.name.name);
            }
        }
        return true;
    }

    public Boolean checkClass(ClassDef classDef) {
        for (Declaration decl: classDef.declarations) {
            dispatchDeclaration(decl);
        }
        return true;
    }


    @Override
    public Object defaultAction(Node node) {
        return noReturnByDefault(node);
    }


    @Override
    public Object analyze(ReturnStmt node) {
        return this.checkReturn(node);
    }


    @Override
    public Object analyze(Program program) {
        return this.checkProgram(program);
    }


    @Override
    public Object analyze(IfStmt node) {
        return this.checkIf(node);
    }


    @Override
    public Object analyze(FuncDef funcDef) {
        return this.checkFunc(funcDef);
    }


    @Override
    public Object analyze(ClassDef classDef) {
        return this.checkClass(classDef);
    }

}
