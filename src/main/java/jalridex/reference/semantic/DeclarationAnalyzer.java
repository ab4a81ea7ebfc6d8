/*
 * Builds the symbol tables the later checks read: a global table, one table per function or method
 * keyed by its FuncDef, and member tables inside class symbols. collectDeclarations runs in
 * phases: it seeds globals with built-in classes and functions, collects every class name,
 * dispatches each top-level declaration to get its type (classes via createClassType, functions
 * via declareFunc, variables via getVarType) and binds it, then fills class members and function
 * bodies in declaration order. populateFunc swaps currentScope to a function's table while binding
 * its parameters and locals, recursing into nested functions, and restores it afterwards.
 */
package jalridex.reference.semantic;

import jalridex.common.analysis.SymbolTable;
import jalridex.common.analysis.types.ClassValueType;
import jalridex.common.analysis.types.FuncType;
import jalridex.common.analysis.types.Type;
import jalridex.common.analysis.types.ValueType;
import jalridex.common.astnodes.ClassDef;
import jalridex.common.astnodes.Declaration;
import jalridex.common.astnodes.Errors;
import jalridex.common.astnodes.FuncDef;
import jalridex.common.astnodes.GlobalDecl;
import jalridex.common.astnodes.Identifier;
import jalridex.common.astnodes.Node;
import jalridex.common.astnodes.NonLocalDecl;
import jalridex.common.astnodes.Program;
import jalridex.common.astnodes.TypedVar;
import jalridex.common.astnodes.VarDef;
import jalridex.reference.AbstractNodeAnalyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DeclarationAnalyzer extends AbstractNodeAnalyzer {
    /** Symbol table for the current declarative region. */
    private SymbolTable<Type> currentScope = new SymbolTable<Type>();

    /** Global variables. */
    private final SymbolTable<Type> globals = currentScope;

    /** Errors encountered so far. */
    private final Errors errors;

    /** User-declared class names. */
    private final Set<String> classNames = new HashSet<>();

    /** Maps every function definition AST node to its local scope(Symbol Table). */
    private Map<Node, SymbolTable<Type>> funcScopes = new HashMap<>();

    /** Name of built-in funcs mapped to their types. */
    private static final Object[][] builtinFuncs = new Object[][] {
            { "input", new FuncType(ValueType.STR_TYPE) },
            { "print", new FuncType(Arrays.asList(ValueType.OBJECT_TYPE), ValueType.NONE_TYPE) },
            { "len", new FuncType(Arrays.asList(ValueType.OBJECT_TYPE), ValueType.INT_TYPE) }
    };

    DeclarationAnalyzer(Errors errors) {
        this.errors = errors;
    }

    public SymbolTable<Type> getGlobals() {
        return this.globals;
    }

    /**
     * Returns null for a method that populateClassMembers skipped as a duplicate name, since
     * declareFunc never ran for it.
     */
    public SymbolTable<Type> getFuncScope(FuncDef funcDef) {
        return this.funcScopes.get(funcDef);
    }

    public Type collectDeclarations(Program program) {
        // add builtin class declaration and function declaration
        // they will be treated as user-declared
        for (ClassSymbol builtinType: ClassSymbol.builtinTypes) {
            // Built-in classes also join classNames, so a user class named int is a duplicate and
            // no parameter or local may be called object.
            globals.put(builtinType.classType.className(), builtinType);
            classNames.add(builtinType.classType.className());
        }

        for (Object[] fn: builtinFuncs) {
            globals.put((String)fn[0], (FuncType)fn[1]);
        }

        // first pass, only collect class names
        for (Declaration decl: program.declarations) {
            if (decl instanceof ClassDef) {
                // Gathered before any class is analysed so the shadowing check in populateFunc
                // also covers classes declared later in the program.
                classNames.add(((ClassDef) decl).name.name);
            }
        }

        // we have .declarations and .types, store them as pair
        List<ClassSymbol> classTypes = new ArrayList<>();
        List<ClassDef> classDefs = new ArrayList<>();
        List<FuncType> funcTypes = new ArrayList<>();
        List<FuncDef> funcDefs = new ArrayList<>();
        for (Declaration decl: program.declarations) {
            Identifier id = decl.getIdentifier();
            String name = id.name;
            // A null result is skipped without binding the name; getGlobalType and getNonlocalType
            // report their error before returning null.
            Type type = (Type) dispatchDeclaration(decl);

            if (type == null) {
                // has error
                continue;
            }

            // A class or function is queued for population even when the duplicate check below
            // rejects its name.
            if (decl instanceof ClassDef) {
                classDefs.add((ClassDef) decl);
                classTypes.add((ClassSymbol) type);
            }

            if (decl instanceof FuncDef) {
                funcDefs.add((FuncDef) decl);
                funcTypes.add((FuncType) type);
            }

            if (globals.declares(name)) {
                reportError(id, "Duplicate declaration of identifier in same scope: %s", name);
            } else {
                globals.put(name, type);
            }
        }

        // populate class members in declaration order
        for (ClassSymbol classType: classTypes) {
            // A superclass is always populated before its subclasses because createClassType
            // accepts only superclasses already bound in globals; the override check in addMethod
            // relies on those inherited members being present.
            populateClassMembers(classType);
        }

        for (int i = 0; i < funcTypes.size(); i++) {
            populateFunc(funcTypes.get(i), funcDefs.get(i));
        }
        return null;
    }

    public Type declareFunc(FuncDef funcDef) {
        ValueType returnType = ValueType.annotationToValueType(funcDef.returnType);
        // Parented on currentScope at dispatch time: globals for top-level functions and methods,
        // the enclosing function's table for nested ones. The FuncType starts with only a return
        // type; populateFunc appends parameter types.
        SymbolTable<Type> symbolTable = new SymbolTable<>(currentScope);
        FuncType funcType = new FuncType(returnType);
        funcScopes.put(funcDef, symbolTable);
        return funcType;
    }

    private void populateFunc(FuncType funcType, FuncDef funcDef) {
        // Restored at the end so each recursive call for a nested function hands the caller back
        // its own scope.
        SymbolTable<Type> savedScope = currentScope;
        currentScope = funcScopes.get(funcDef);

        // check and store the parameters
        for (TypedVar param: funcDef.params) {
            Identifier id = param.identifier;
            String name = id.name;
            ValueType type = ValueType.annotationToValueType(param.type);

            // A parameter that clashes with another parameter or any class name is reported and
            // left out of funcType.parameters, so the recorded list holds only accepted
            // parameters.
            if (currentScope.declares(name)) {
                reportError(id, "Duplicate declaration of identifier in same scope: %s", name);
            } else if (classNames.contains(name)) {
                reportError(id, "Cannot shadow class name: %s", name);
            } else {
                funcType.parameters.add(type);
                currentScope.put(name, type);
            }
        }

        List<FuncType> funcTypes = new ArrayList<>();
        List<FuncDef> funcDefs = new ArrayList<>();
        for (Declaration decl: funcDef.declarations) {
            Identifier id = decl.getIdentifier();
            String name = id.name;
            Type type = (Type) dispatchDeclaration(decl);

            if (type == null) {
                // has error
                continue;
            }

            if (decl instanceof FuncDef) {
                funcDefs.add((FuncDef) decl);
                funcTypes.add((FuncType) type);
            }

            if (currentScope.declares(name)) {
                reportError(id, "Duplicate declaration of identifier in same scope: %s", name);
            } else if (classNames.contains(name)) {
                reportError(id, "Cannot shadow class name: %s", name);
            } else {
                currentScope.put(name, type);
            }
        }
        // Nested bodies are populated only after every local of this function is bound, so they
        // can resolve all of them through their parent table.
        for (int i = 0; i < funcTypes.size(); i++) {
            populateFunc(funcTypes.get(i), funcDefs.get(i));
        }

        currentScope = savedScope;
    }


    public Type createClassType(ClassDef classDef) {
        Identifier id = classDef.name;
        Identifier supId = classDef.superClass;
        String name = id.name;
        String supName = supId.name;
        ClassValueType classType = new ClassValueType(name);
        // Only built-ins and earlier declarations are bound yet, so class B(A) placed before class
        // A reports that A is not defined and B extends object instead.
        Type type = globals.get(supName);
        if (type == null) {
            reportError(supId, "Super-class not defined: %s", supName);
            type = ClassSymbol.objectType;
        }
        if (!(type instanceof ClassSymbol)) {
            reportError(supId, "Super-class must be a class: %s", supName);
            type = ClassSymbol.objectType;
        }
        ClassSymbol supClassType = (ClassSymbol) type;
        // Unlike the two fallbacks above, this error still builds the class on the named
        // superclass.
        if (supClassType.classType.isSpecialType()) {
            reportError(supId, "Cannot extend special class: %s", supName);
        }
        return new ClassSymbol(classDef, classType, supClassType);
    }

    private void populateClassMembers(ClassSymbol newClassDefType) {
        SymbolTable<Type> members = newClassDefType.members;

        for (Declaration decl: newClassDefType.definition.declarations) {
            Identifier id = decl.getIdentifier();
            String name = id.name;
            // Catches a name repeated within this class body; a method skipped here gets no
            // function scope.
            if (members.declares(name)) {
                reportError(id, "Duplicate declaration of identifier in same scope: %s", name);
                continue;
            }
            if (decl instanceof VarDef) {
                addAttribute((VarDef) decl, newClassDefType);
            } else {
                addMethod((FuncDef) decl, newClassDefType);
            }
        }
    }

    private void addAttribute(VarDef decl, ClassSymbol enclosing) {
        SymbolTable<Type> members = enclosing.members;
        Identifier id = decl.getIdentifier();
        // Uses get rather than declares, so a name reachable through the superclass's table also
        // counts as taken and an attribute cannot replace an inherited member.
        if (members.get(id.name) != null) {
            reportError(id, "Cannot re-define attribute: %s", id.name);
        } else {
            Type type = getVarType(decl);
            assert type != null;
            members.put(id.name, type);
        }
    }

    private void addMethod(FuncDef decl, ClassSymbol enclosing) {
        SymbolTable<Type> members = enclosing.members;
        Identifier id = decl.getIdentifier();
        // currentScope is globals while classes are populated, so a method's table is parented on
        // globals, not on the class members.
        FuncType declType = (FuncType) declareFunc(decl);
        assert declType != null;
        Type overrideType = members.get(id.name);

        // populate right away so the parameter types are known for the checks below
        populateFunc(declType, decl);

        if (overrideType != null) {
            if (!overrideType.isFuncType()) {
                reportError(id, "Cannot re-define attribute: %s", id.name);
                return;
            }
            FuncType funcType = (FuncType) overrideType;
            boolean match = true;
            int numParams = declType.parameters.size();
            if (numParams != funcType.parameters.size()) {
                match = false;
            }
            // Index 0 is skipped because self is typed with each class's own type: A.f(self: A, x:
            // int) -> int is overridden by B.f(self: B, x: int) -> int, while B.f(self: B, x: str)
            // -> int is rejected and the inherited entry stays.
            for (int i = 1; i < numParams && match; i += 1) {
                match = match && declType.getParamType(i).equals(funcType.getParamType(i));
            }
            match = match & declType.returnType.equals(funcType.returnType);
            if (!match) {
                reportError(id, "Method overridden with different type signature: %s", id.name);
                return;
            }
        }
        // Runs after the override test, so a method with no parameters or with self typed as
        // another class is reported and not stored.
        if (declType.parameters.size() == 0 || !declType.getParamType(0).equals(enclosing.classType)) {
            reportError(id, "First parameter of the following method must be of the enclosing class: %s", id.name);
        } else {
            members.put(id.name, declType);
        }
    }


    public Type getVarType(VarDef varDef) {
        return ValueType.annotationToValueType(varDef.var.type);
    }


    public Type getGlobalType(GlobalDecl globalDecl) {
        Identifier id = globalDecl.getIdentifier();
        String name = id.name;
        Type type = globals.get(name);
        // Rejects names absent from globals and names bound to functions or classes, which are not
        // value types.
        if (type == null || !type.isValueType()) {
            reportError(id, "Not a global variable: %s", name);
            return null;
        }

        return type;
    }


    public Type getNonlocalType(NonLocalDecl nonLocalDecl) {
        Identifier id = nonLocalDecl.getIdentifier();
        String name = id.name;
        Type type = currentScope.get(name);
        Type globalType = globals.get(name);
        if ((type == null)
            || !type.isValueType()
            || type == globalType) {
            reportError(id, "Not a nonlocal variable: %s", name);
            return null;
        }
        return type;
    }


    private void reportError(Node where, String msg, Object ...args) {
        errors.semError(where, msg, args);
    }


    @Override
    public Object analyze(VarDef varDef) {
        return this.getVarType(varDef);
    }


    @Override
    public Object analyze(Program program) {
        return this.collectDeclarations(program);
    }


    @Override
    public Object analyze(NonLocalDecl nonLocalDecl) {
        return this.getNonlocalType(nonLocalDecl);
    }


    @Override
    public Object analyze(GlobalDecl globalDecl) {
        return this.getGlobalType(globalDecl);
    }


    @Override
    public Object analyze(FuncDef funcDef) {
        return this.declareFunc(funcDef);
    }


    @Override
    public Object analyze(ClassDef classDef) {
        return this.createClassType(classDef);
    }

}
