/*
 * Reports every type annotation naming a class that is absent from the globals table built by the
 * declaration pass or bound to something other than a ClassSymbol. The walk goes from program
 * declarations into class bodies and function definitions; a function has its parameter and return
 * annotations checked before its nested declarations, a variable definition checks its own
 * annotation, and a list annotation recurses into its element type, so [[Foo]] reaches the class
 * annotation Foo. Nothing is returned besides null; only the error list changes.
 */
package jalridex.reference.semantic;

import jalridex.common.analysis.SymbolTable;
import jalridex.common.analysis.types.Type;
import jalridex.common.astnodes.ClassDef;
import jalridex.common.astnodes.ClassType;
import jalridex.common.astnodes.Declaration;
import jalridex.common.astnodes.Errors;
import jalridex.common.astnodes.FuncDef;
import jalridex.common.astnodes.ListType;
import jalridex.common.astnodes.Node;
import jalridex.common.astnodes.Program;
import jalridex.common.astnodes.TypedVar;
import jalridex.common.astnodes.VarDef;
import jalridex.reference.AbstractNodeAnalyzer;

final class TypeAnnotationChecker extends AbstractNodeAnalyzer {

    private final SymbolTable<Type> globals;
    private final Errors errors;

    TypeAnnotationChecker(SymbolTable<Type> globals, Errors errors) {
        this.globals = globals;
        this.errors = errors;
    }

    private void reportError(Node where, String msg, Object ...args) {
        assert msg != null;
        errors.semError(where, msg, args);
    }

    public Void checkClassType(ClassType classType) {
        String className = classType.className;
        Type type = this.globals.get(className);
        // Only globals are consulted, so a built-in function name used as a type, such as len,
        // fails the ClassSymbol test and is reported.
        if (type == null || !(type instanceof ClassSymbol)) {
            reportError(classType,
                    "Invalid type annotation; there is no class named: %s", className);
        }
        return null;
    }

    public Void checkProgram(Program program) {
        for (Declaration decl: program.declarations) {
            dispatchDeclaration(decl);
        }
        return null;
    }

    public Void checkClass(ClassDef classDef) {
        for (Declaration decl: classDef.declarations) {
            dispatchDeclaration(decl);
        }
        return null;
    }

    public Void checkFunc(FuncDef funcDef) {
        for (TypedVar param: funcDef.params) {
            // Every parameter annotation is checked, including those of parameters the declaration
            // pass rejected as duplicates or shadowing names.
            dispatchTypeAnnotation(param.type);
        }
        dispatchTypeAnnotation(funcDef.returnType);

        for (Declaration decl: funcDef.declarations) {
            dispatchDeclaration(decl);
        }
        return null;
    }

    public Void checkVarDef(VarDef varDef) {
        // Attributes and locals reach here through checkClass and checkFunc, as well as top-level
        // variables.
        dispatchTypeAnnotation(varDef.var.type);
        return null;
    }


    public Void checkListType(ListType listType) {
        dispatchTypeAnnotation(listType.elementType);
        return null;
    }











    @Override
    public Object analyze(VarDef varDef) {
        return this.checkVarDef(varDef);
    }


    @Override
    public Object analyze(Program program) {
        return this.checkProgram(program);
    }


    @Override
    public Object analyze(ListType listType) {
        return this.checkListType(listType);
    }


    @Override
    public Object analyze(FuncDef funcDef) {
        return this.checkFunc(funcDef);
    }


    @Override
    public Object analyze(ClassType classType) {
        return this.checkClassType(classType);
    }


    @Override
    public Object analyze(ClassDef classDef) {
        return this.checkClass(classDef);
    }


}
