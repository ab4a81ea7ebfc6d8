package jalridex.reference.codegen;

import jalridex.common.Utils;
import jalridex.common.analysis.SymbolTable;
import jalridex.common.analysis.types.Type;
import jalridex.common.analysis.types.ValueType;
import jalridex.common.astnodes.BooleanLiteral;
import jalridex.common.astnodes.ClassDef;
import jalridex.common.astnodes.Declaration;
import jalridex.common.astnodes.FuncDef;
import jalridex.common.astnodes.GlobalDecl;
import jalridex.common.astnodes.IntegerLiteral;
import jalridex.common.astnodes.Literal;
import jalridex.common.astnodes.NonLocalDecl;
import jalridex.common.astnodes.Program;
import jalridex.common.astnodes.Stmt;
import jalridex.common.astnodes.StringLiteral;
import jalridex.common.astnodes.TypedVar;
import jalridex.common.astnodes.VarDef;
import jalridex.common.codegen.ClassInfo;
import jalridex.common.codegen.FuncInfo;
import jalridex.common.codegen.GlobalVarInfo;
import jalridex.common.codegen.Label;
import jalridex.common.codegen.StackVarInfo;
import jalridex.common.codegen.SymbolInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static jalridex.reference.codegen.RiscVAsmWriter.Register.*;

/** The base of the code generator. From a typed program it builds the symbol tables, then emits
 *  the prototypes, dispatch tables and globals, the entry, the top level and the functions
 *  (through the hooks of a subclass), its own runtime routines, the subclass's custom code and
 *  last the constants. */
public abstract class CodeGenBase {
    /** Resource directory of the base's runtime routines. */
    private static final String LIB_DIR = "jalridex/common/codegen/";
    /** The base's runtime routines, each in a resource named after it without "$". */
    private static final String[] LIB_ROUTINES = {
        "alloc", "alloc2", "abort", "heap.init", "$print", "$len", "$input", "$object.__init__"};

    /** Where the assembly goes. */
    protected final RiscVAsmWriter asmWriter;
    /** Bytes in a word. */
    protected final int wordSize = 4;
    /** The constant objects used by the program. */
    protected final Constants constants = new Constants();
    /** Global names: classes, functions and global variables. */
    protected final SymbolTable<SymbolInfo> globalSymbols = new SymbolTable<>();
    /** The built-in classes. */
    protected final ClassInfo objectClass, intClass, boolClass, strClass, listClass;
    /** Routine that prints a message and exits: a0 = exit code, a1 = message bytes. */
    protected final Label abortLabel = new Label("abort");
    /** Routine that copies the prototype in a0 into a new object. */
    protected final Label objectAllocLabel = new Label("alloc");
    /** Handler of a bad argument to a built-in function. */
    private final Label argErrorLabel = new Label("error.Arg");
    /** All classes, list included: the built-in ones, then the user classes in declaration order. */
    private final List<ClassInfo> classes = new ArrayList<>();
    /** User functions, methods and nested functions, each with its definition. */
    private final Map<FuncInfo, FuncDef> functions = new LinkedHashMap<>();
    /** Global variables in declaration order. */
    private final List<GlobalVarInfo> globals = new ArrayList<>();
    /** Number of local labels generated. */
    private int labelCount;

    /** A generator writing to ASMWRITER, knowing the built-in classes and functions. */
    public CodeGenBase(RiscVAsmWriter asmWriter) {
        this.asmWriter = asmWriter;
        objectClass = addClass(new ClassInfo("object", 0, null));
        FuncInfo init = new FuncInfo("object.__init__", 0, Type.NONE_TYPE, globalSymbols, null, List.of());
        init.addParam(new StackVarInfo("self", Type.OBJECT_TYPE, null, init));
        objectClass.addMethod("__init__", init);
        intClass = addBuiltinClass("int", 1, "__int__");
        boolClass = addBuiltinClass("bool", 2, "__bool__");
        strClass = addBuiltinClass("str", 3, "__len__", "__str__");
        // List has tag -1. It is not put in globalSymbols, so a program cannot name it, and it
        // gets no dispatch table.
        listClass = new ClassInfo(".list", -1, null);
        listClass.addAttribute(new StackVarInfo("__len__", Type.INT_TYPE, null, null));
        classes.add(listClass);
        addBuiltinFunction("print", Type.NONE_TYPE, "arg");
        addBuiltinFunction("len", Type.INT_TYPE, "arg");
        addBuiltinFunction("input", Type.STR_TYPE);
    }

    /** Registers CLASSINFO as a class and returns it. */
    private ClassInfo addClass(ClassInfo classInfo) {
        classes.add(classInfo);
        globalSymbols.put(classInfo.getClassName(), classInfo);
        return classInfo;
    }

    /** Registers the built-in subclass NAME of object with TAG and int ATTRIBUTES. */
    private ClassInfo addBuiltinClass(String name, int tag, String... attributes) {
        ClassInfo classInfo = addClass(new ClassInfo(name, tag, objectClass));
        for (String attribute : attributes) {
            classInfo.addAttribute(new StackVarInfo(attribute, Type.INT_TYPE, null, null));
        }
        return classInfo;
    }

    /** Registers the built-in function NAME returning RETURNTYPE with object PARAMS. */
    private void addBuiltinFunction(String name, ValueType returnType, String... params) {
        FuncInfo function = new FuncInfo(name, 0, returnType, globalSymbols, null, List.of());
        for (String param : params) {
            function.addParam(new StackVarInfo(param, Type.OBJECT_TYPE, null, function));
        }
        globalSymbols.put(name, function);
    }

    /** Generates the whole assembly program for the typed PROGRAM. */
    public void generate(Program program) {
        analyzeProgram(program);
        // These symbols are defined before any routine that uses them is emitted.
        initAsmConstants();
        emitPrototypes();
        emitDispatchTables();
        asmWriter.emitData();
        for (GlobalVarInfo global : globals) {
            asmWriter.emitGlobalLabel(global.getLabel());
            emitInitialValue(global.getInitialValue(), global.getVarType(), null);
        }
        asmWriter.emitText();
        asmWriter.emitGlobalLabel(new Label("main"));
        asmWriter.emitJAL(new Label("heap.init"), "Obtain the initial heap");
        asmWriter.emitMV(GP, A0, "Start of the heap");
        asmWriter.emitMV(S11, A1, "End of the heap");
        asmWriter.emitMV(FP, ZERO, "No enclosing frame");
        emitTopLevel(program.statements);
        for (FuncInfo function : functions.keySet()) {
            emitUserDefinedFunction(function);
        }
        for (String routine : LIB_ROUTINES) {
            emitStdFunc(new Label(routine), LIB_DIR);
        }
        // The handler of bad arguments to print and len.
        String message = "Invalid argument";
        asmWriter.emitGlobalLabel(argErrorLabel);
        asmWriter.emitLI(A0, 1, "Exit code for: " + message);
        asmWriter.emitLA(A1, constants.getStrConstant(message), "Load error message as str");
        // A1 points at the str's bytes, which is the message form abort expects.
        asmWriter.emitADDI(A1, A1, getAttrOffset(strClass, "__str__"), "Load address of attribute __str__");
        asmWriter.emitJ(abortLabel, "Abort");
        emitCustomCode();
        // Constants must come last: the global and attribute initial values, the argument-error
        // message and the subclass code all register constants while they are emitted, and any
        // constant registered after this point would get no object.
        emitConstants();
    }

    /** Registers the classes, functions and globals of PROGRAM. */
    private void analyzeProgram(Program program) {
        for (Declaration declaration : program.declarations) {
            String name = declaration.getIdentifier().name;
            if (declaration instanceof ClassDef classDef) {
                analyzeClass(classDef);
            } else if (declaration instanceof FuncDef funcDef) {
                // Function bodies are analyzed only after every top-level declaration is
                // registered, so they can see later globals, classes and functions.
                globalSymbols.put(name, addFunction(name, funcDef, null, globalSymbols));
            } else if (declaration instanceof VarDef varDef) {
                GlobalVarInfo global = new GlobalVarInfo(name, typeOf(varDef.var), varDef.value);
                globals.add(global);
                globalSymbols.put(name, global);
            }
        }
        // Iterate over a copy: analyzeFunction adds nested functions to this map, so looping over
        // the live key set would throw ConcurrentModificationException. Nested functions are
        // analyzed by the recursion in analyzeFunction, not by this loop.
        for (FuncInfo function : new ArrayList<>(functions.keySet())) {
            analyzeFunction(function, functions.get(function));
        }
    }

    /** Returns the declared type of VAR. */
    private static ValueType typeOf(TypedVar var) {
        return ValueType.annotationToValueType(var.type);
    }

    /** Registers the user class of CLASSDEF with its attributes and methods. */
    private void analyzeClass(ClassDef classDef) {
        String className = classDef.name.name;
        // The superclass must already be in globalSymbols, so it must be built in or declared
        // earlier in the program.
        ClassInfo superClass = (ClassInfo) globalSymbols.get(classDef.superClass.name);
        // The list class has tag -1, so the first user class gets tag 4.
        ClassInfo classInfo = addClass(new ClassInfo(className, classes.size() - 1, superClass));
        for (Declaration declaration : classDef.declarations) {
            String name = declaration.getIdentifier().name;
            if (declaration instanceof VarDef varDef) {
                classInfo.addAttribute(new StackVarInfo(name, typeOf(varDef.var), varDef.value, null));
            } else if (declaration instanceof FuncDef funcDef) {
                // Methods are named Class.method and sit at depth 0 in the global scope.
                classInfo.addMethod(name, addFunction(className + "." + name, funcDef, null, globalSymbols));
            }
        }
    }

    /** Returns a new function FUNCNAME for FUNCDEF, nested in PARENT (or null) and in the scope
     *  SYMBOLS; its parameters and locals are added later by analyzeFunction. */
    private FuncInfo addFunction(String funcName, FuncDef funcDef, FuncInfo parent,
                                 SymbolTable<SymbolInfo> symbols) {
        // Top-level functions and methods have depth 0; each nesting level adds 1.
        FuncInfo function = new FuncInfo(funcName, parent == null ? 0 : parent.getDepth() + 1,
                ValueType.annotationToValueType(funcDef.returnType), symbols, parent, funcDef.statements);
        functions.put(function, funcDef);
        return function;
    }

    /** Adds to FUNCTION the parameters and declarations of FUNCDEF, then analyzes its nested
     *  functions, which may name any of its locals. */
    private void analyzeFunction(FuncInfo function, FuncDef funcDef) {
        SymbolTable<SymbolInfo> symbols = function.getSymbolTable();
        Map<FuncInfo, FuncDef> nestedFunctions = new LinkedHashMap<>();
        for (TypedVar param : funcDef.params) {
            function.addParam(new StackVarInfo(param.identifier.name, typeOf(param), null, function));
        }
        for (Declaration declaration : funcDef.declarations) {
            String name = declaration.getIdentifier().name;
            if (declaration instanceof VarDef varDef) {
                function.addLocal(new StackVarInfo(name, typeOf(varDef.var), varDef.value, function));
            } else if (declaration instanceof GlobalDecl) {
                // All globals were registered in analyzeProgram's first loop, so a global declared
                // after this function is still found.
                symbols.put(name, globalSymbols.get(name));
            } else if (declaration instanceof NonLocalDecl) {
                // This reads the parent's table, which is already filled because a parent always
                // finishes its declarations before its nested functions are analyzed.
                symbols.put(name, function.getParentFuncInfo().getSymbolTable().get(name));
            } else if (declaration instanceof FuncDef nested) {
                // A nested function's name is qualified by its parent's full name, so equal names
                // in different parents stay distinct.
                FuncInfo nestedFunction = addFunction(function.getFuncName() + "." + name, nested, function, symbols);
                nestedFunctions.put(nestedFunction, nested);
                symbols.put(name, nestedFunction);
            }
        }
        // Nested functions are analyzed only after every declaration of this function is in its
        // table, so they can name a local declared after them.
        nestedFunctions.forEach(this::analyzeFunction);
    }

    /** Emits the prototype object of each class. */
    private void emitPrototypes() {
        asmWriter.emitData();
        for (ClassInfo classInfo : classes) {
            // The size counts the 3 header words and one word per attribute.
            emitObjectHeader(classInfo.getPrototypeLabel(), classInfo, 3 + classInfo.getAttributes().size());
            for (StackVarInfo attribute : classInfo.getAttributes()) {
                emitInitialValue(attribute.getInitialValue(), attribute.getVarType(),
                        "Attribute: " + attribute.getVarName());
            }
        }
    }

    /** Emits the dispatch table of each class but list. */
    private void emitDispatchTables() {
        for (ClassInfo classInfo : classes) {
            // List is skipped because no dispatch table label is ever emitted for it.
            if (classInfo != listClass) {
                asmWriter.emitGlobalLabel(classInfo.getDispatchTableLabel());
                for (FuncInfo method : classInfo.getMethods()) {
                    asmWriter.emitWord(method.getCodeLabel(), null);
                }
            }
        }
    }

    /** Emits the label and the header of an object of CLASSINFO with SIZE words. */
    private void emitObjectHeader(Label label, ClassInfo classInfo, int size) {
        asmWriter.emitAlign(2);
        asmWriter.emitGlobalLabel(label);
        asmWriter.emitWord(classInfo.getTypeTag(), "Type tag of class: " + classInfo.getClassName());
        asmWriter.emitWord(size, "Object size");
        // List objects have no dispatch table, so this word is 0.
        asmWriter.emitWord(classInfo == listClass ? 0 : classInfo.getDispatchTableLabel(), "Dispatch table");
    }

    /** Emits with COMMENT the word of VALUE (null for 0) stored in a variable of TYPE: an int or
     *  bool is boxed unless TYPE is int or bool. */
    private void emitInitialValue(Literal value, ValueType type, String comment) {
        Object word = 0;
        if (value instanceof IntegerLiteral literal) {
            // An int variable holds the raw value; any other declared type gets the label of a
            // boxed constant.
            word = Type.INT_TYPE.equals(type) ? literal.value : constants.getIntConstant(literal.value);
        } else if (value instanceof BooleanLiteral literal) {
            word = Type.BOOL_TYPE.equals(type) ? (literal.value ? 1 : 0) : constants.getBoolConstant(literal.value);
        } else if (value instanceof StringLiteral literal) {
            word = constants.getStrConstant(literal.value);
        }
        asmWriter.emitWord(word, comment);
    }

    /** Emits the constant objects. */
    private void emitConstants() {
        asmWriter.emitData();
        // Both bool objects are emitted whether or not they are used. False is value 0, True is
        // value 1.
        for (int value = 0; value < 2; value++) {
            emitObjectHeader(constants.getBoolConstant(value == 1), boolClass, 4);
            asmWriter.emitWord(value, "__bool__");
        }
        for (Map.Entry<Integer, Label> entry : constants.ints.entrySet()) {
            emitObjectHeader(entry.getValue(), intClass, 4);
            asmWriter.emitWord(entry.getKey(), "__int__");
        }
        for (Map.Entry<String, Label> entry : constants.strs.entrySet()) {
            // The length counts UTF-8 bytes, not chars, to match what .string writes.
            int length = entry.getKey().getBytes(StandardCharsets.UTF_8).length;
            // Three header words plus __len__ make 4, and (length + 4) / 4 words hold the bytes
            // and their NUL, rounded up. For "abc", (3 + 4) / 4 = 1 word holds 4 bytes; for
            // "abcd", 8 / 4 = 2 words.
            emitObjectHeader(entry.getValue(), strClass, 4 + (length + 4) / 4);
            asmWriter.emitWord(length, "__len__");
            asmWriter.emitString(entry.getKey(), "__str__");
        }
        asmWriter.emitAlign(2);
    }

    /** Returns a new local label. */
    protected Label generateLocalLabel() {
        // The count is pre-incremented, so the first label is label_1.
        return new Label("label_" + ++labelCount);
    }

    /** Returns the byte offset of attribute ATTRNAME in objects of CLASSINFO. */
    protected int getAttrOffset(ClassInfo classInfo, String attrName) {
        // The three header words (tag, size, dispatch table) come before the attributes. The str
        // constants put __len__ at word 3 (byte 12) and the bytes at word 4 (byte 16).
        return (3 + classInfo.getAttrIndex(attrName)) * wordSize;
    }

    /** Returns the byte offset of method METHODNAME in the dispatch table of CLASSINFO. */
    protected int getMethodOffset(ClassInfo classInfo, String methodName) {
        return classInfo.getMethodIndex(methodName) * wordSize;
    }

    /** Returns the byte offset of the dispatch table's address in an object. */
    protected int getDispatchTableOffset() {
        // This is the third header word, as written by emitObjectHeader.
        return 2 * wordSize;
    }

    /** Emits the routine named as LABEL from the library directory LIB under LABEL. */
    protected void emitStdFunc(Label label, String lib) {
        emitStdFunc(label, label.labelName, lib);
    }

    /** Emits the routine NAME from the library directory LIB under LABEL. */
    protected void emitStdFunc(Label label, String name, String lib) {
        String code = getStandardLibraryCode(name, lib);
        // This fails at generation time rather than emitting a program with an undefined label.
        if (code == null) {
            throw new IllegalStateException("Missing runtime routine: " + lib + name);
        }
        asmWriter.emitText();
        asmWriter.emitGlobalLabel(label);
        asmWriter.emitCode(code);
    }

    /** Returns the text of routine NAME, the resource LIB + NAME without "$" + ".s", or null. */
    protected String getStandardLibraryCode(String name, String lib) {
        // "$print" is read from "print.s", while the label keeps its "$".
        return Utils.getResourceFileAsString(lib + name.replace("$", "") + ".s");
    }

    /** Defines the attribute offsets the routines use. */
    protected void initAsmConstants() {
        // The object's size is the second header word, at byte offset 4.
        asmWriter.defineSym(".__obj_size__", wordSize);
        asmWriter.defineSym(".__len__", getAttrOffset(strClass, "__len__"));
        asmWriter.defineSym(".__int__", getAttrOffset(intClass, "__int__"));
        asmWriter.defineSym(".__bool__", getAttrOffset(boolClass, "__bool__"));
        asmWriter.defineSym(".__str__", getAttrOffset(strClass, "__str__"));
    }

    /** Emits the top-level STATEMENTS, ending the program. */
    protected abstract void emitTopLevel(List<Stmt> statements);

    /** Emits the code of FUNCINFO under its code label. */
    protected abstract void emitUserDefinedFunction(FuncInfo funcInfo);

    /** Emits routines of the subclass, after all other code. */
    protected abstract void emitCustomCode();

    /** The constant objects (strings, booleans, boxed ints) of a program, each with its label. */
    protected static class Constants {
        /** Number of labels made. */
        private int count;
        /** The two bool objects: False, True. */
        private final Label[] bools = {next(), next()};
        /** Boxed ints by value. */
        private final Map<Integer, Label> ints = new LinkedHashMap<>();
        /** Strings by value. */
        private final Map<String, Label> strs = new LinkedHashMap<>();

        /** Returns a new constant label. */
        private Label next() {
            // The bools take const_0 (False) and const_1 (True), so ints and strs start at
            // const_2.
            return new Label("const_" + count++);
        }

        /** Returns the label of the str object VALUE. */
        public Label getStrConstant(String value) {
            // Equal values share one label and are emitted once.
            return strs.computeIfAbsent(value, key -> next());
        }

        /** Returns the label of the boxed int VALUE. */
        public Label getIntConstant(int value) {
            return ints.computeIfAbsent(value, key -> next());
        }

        /** Returns the label of the bool object VALUE. */
        public Label getBoolConstant(boolean value) {
            return bools[value ? 1 : 0];
        }
    }
}
