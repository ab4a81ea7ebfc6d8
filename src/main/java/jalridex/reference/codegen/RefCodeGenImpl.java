/*
 * Generates RISC-V assembly from a type-checked program tree. Top-level code and each user
 * function get their own NodeEmitter, which walks statements and expressions and leaves each
 * result in a register, usually A0. Intermediate values go into FP-relative stack slots that are
 * counted while code is generated. The largest count becomes the frame size, which is defined as a
 * symbol only after the body is emitted, so the prologue and SP restores refer to it by name.
 * Conditions go through BranchEmitter, and assignment targets go through AssignTargetAnalyzer.
 * emitCustomCode appends the runtime routines and error handlers.
 */
package jalridex.reference.codegen;

import jalridex.common.Utils;
import jalridex.common.analysis.SymbolTable;
import jalridex.common.analysis.types.ClassValueType;
import jalridex.common.analysis.types.FuncType;
import jalridex.common.analysis.types.Type;
import jalridex.common.analysis.types.ValueType;
import jalridex.common.astnodes.AssignStmt;
import jalridex.common.astnodes.BinaryExpr;
import jalridex.common.astnodes.BooleanLiteral;
import jalridex.common.astnodes.CallExpr;
import jalridex.common.astnodes.Expr;
import jalridex.common.astnodes.ExprStmt;
import jalridex.common.astnodes.ForStmt;
import jalridex.common.astnodes.Identifier;
import jalridex.common.astnodes.IfExpr;
import jalridex.common.astnodes.IfStmt;
import jalridex.common.astnodes.IndexExpr;
import jalridex.common.astnodes.IntegerLiteral;
import jalridex.common.astnodes.ListExpr;
import jalridex.common.astnodes.Literal;
import jalridex.common.astnodes.MemberExpr;
import jalridex.common.astnodes.MethodCallExpr;
import jalridex.common.astnodes.Node;
import jalridex.common.astnodes.NoneLiteral;
import jalridex.common.astnodes.ReturnStmt;
import jalridex.common.astnodes.Stmt;
import jalridex.common.astnodes.StringLiteral;
import jalridex.common.astnodes.UnaryExpr;
import jalridex.common.astnodes.WhileStmt;
import jalridex.common.codegen.ClassInfo;
import jalridex.common.codegen.FuncInfo;
import jalridex.common.codegen.GlobalVarInfo;
import jalridex.common.codegen.Label;
import jalridex.common.codegen.StackVarInfo;
import jalridex.common.codegen.SymbolInfo;
import jalridex.reference.AbstractNodeAnalyzer;
import jalridex.reference.codegen.RiscVAsmWriter.Register;

import java.util.List;

import static jalridex.common.analysis.types.Type.BOOL_TYPE;
import static jalridex.common.analysis.types.Type.INT_TYPE;
import static jalridex.common.analysis.types.Type.STR_TYPE;
import static jalridex.reference.codegen.RiscVAsmWriter.Register.*;

/**
 * Fills the CodeGenBase hooks: one frame for top level and one per function, extra runtime
 * routines and error stubs, and the constant symbols. The analyzer field always holds the emitter
 * of the body currently being generated.
 */
public class RefCodeGenImpl extends CodeGenBase {
    /**
     * Resource path prefix passed to emitStdFunc for each routine emitted in emitCustomCode.
     */
    protected static final String REF_CODE_DIR = "jalridex/reference/";
    /**
     * Number of words required by each list object. Current object model has all
     * lists containing an integer attribute __len__.
     */
    private final int listHeaderWords = 4;
    /**
     * Number of words required by each string object.
     */
    private final int strHeaderWords = 4;
    /**
     * Label for error handler jumped to when operation attempted on None value.
     */
    private final Label noneErrorLabel = new Label("error.None");
    /**
     * Label for error handler jumped to when division by zero attempted.
     */
    private final Label divByZeroLabel = new Label("error.Div");
    /**
     * Label for error handler jumped to when list index out of bounds
     */
    private final Label indexErrorLabel = new Label("error.OOB");
    /**
     * Label for routine that concatenates lists.
     */
    private final Label concatLabel = new Label("concat");
    /**
     * Label for routine that creates a new list of given length and element values.
     */
    private final Label conslistLabel = new Label("conslist");
    /**
     * Label for routine that concatenates strings.
     */
    private final Label strcatLabel = new Label("strcat");
    /**
     * Label for routine that checks two strings for equality.
     */
    private final Label streqlLabel = new Label("streql");
    /**
     * Label for routine that checks two strings for inequality.
     */
    private final Label strneqlLabel = new Label("strneql");
    /**
     * Label for routines that allows creating single-character strings.
     */
    private final Label initCharsLabel = new Label("initchars");

    /**
     * Label for table containing all single-character strings.
     */
    private final Label allCharsLabel = new Label("allChars");

    /**
     * Label for routine that boxes int parameter.
     */
    private final Label makeintLabel = new Label("makeint");

    /**
     * Label for routine that boxes bool parameter.
     */
    private final Label makeboolLabel = new Label("makebool");

    /**
     * The address of this routine stands for the identity conversion when list concatenation is
     * given a conversion routine for each side's elements.
     */
    private final Label noconvLabel = new Label("noconv");

    /**
     * Whether initChars should actually do any work.
     */
    private boolean initCharsUsed = false;
    /**
     * Generator for code of functions/toplevel.
     */
    private NodeEmitter analyzer;

    /**
     * Search order for findFreeTemp; the first register not excluded is chosen.
     */
    private static final RiscVAsmWriter.Register[] TEMP_REGISTERS = {T0, T1, T2, T3, T4, T5, T6};

    /**
     * Constructor of code generator
     *
     * @param asmWriter Writer for output assembly code.
     */
    public RefCodeGenImpl(RiscVAsmWriter asmWriter) {
        super(asmWriter);
    }

    @Override
    protected void emitTopLevel(List<Stmt> statements) {
        // The return label is placed just before the exit system call, so a jump to it from
        // top-level code ends the program.
        Label returnLabel = generateLocalLabel();
        // The field must be assigned before emitPrologue runs, because the prologue initializes
        // locals through this outer field rather than through the emitter itself. Top level passes
        // no function, so the global symbols become the scope.
        this.analyzer = new NodeEmitter(null, null, returnLabel);
        this.analyzer.emitPrologue();

        // Called once, before any statement, so the single-character string table can be used by
        // string indexing; emitCustomCode decides which version of the routine sits behind this
        // label.
        asmWriter.emitJAL(initCharsLabel, "Initialize one-character strings.");
        for (Stmt stmt : statements) {
            this.analyzer.dispatchStmt(stmt);
        }
        // Defined only after every statement has been emitted, because frameSize depends on the
        // deepest slot count any statement reached; the prologue has already used the symbol by
        // name.
        asmWriter.defineSym("..main.size", this.analyzer.frameSize());
        asmWriter.emitLocalLabel(returnLabel, "End of program");
        // Environment call code 10 in A0 requests program exit.
        asmWriter.emitLI(A0, 10, "Code for ecall: exit");
        asmWriter.emitEcall(null);
    }

    @Override
    protected void emitUserDefinedFunction(FuncInfo funcInfo) {
        // Each function body gets a fresh emitter with its own slot counts, replacing the previous
        // one in analyzer.
        asmWriter.emitGlobalLabel(funcInfo.getCodeLabel());
        // stmtsLabel is only stored in the emitter; returnLabel marks the epilogue that every
        // return statement jumps to.
        Label stmtsLabel = generateLocalLabel();
        Label returnLabel = generateLocalLabel();
        this.analyzer = new NodeEmitter(funcInfo, stmtsLabel, returnLabel);
        this.analyzer.emitPrologue();
        for (Stmt stmt : funcInfo.getStatements()) {
            this.analyzer.dispatchStmt(stmt);
        }
        // Reaching the end of the body without a return yields None, which is encoded as the zero
        // word in A0.
        asmWriter.emitMV(A0, ZERO, "Load None");
        asmWriter.emitJ(returnLabel, "Jump to function epilogue");
        asmWriter.emitLocalLabel(returnLabel, "Epilogue");
        // The epilogue also defines this function's size symbol, so it must come after all
        // statements have been generated.
        this.analyzer.emitEpilogue();
    }

    /**
     * Returns offset of the local variable with the given name relative to FP for
     * function represented by given FuncInfo.
     */
    private int localOffset(FuncInfo function, String name) {
        // Offsets follow the argument layout of emitCallExpr, where the first argument is stored
        // highest. With 3 parameters, index 0 gives 2 words above FP and index 2 gives 0, which is
        // where the caller's last argument sits at the callee's FP.
        int index = function.getVarIndex(name);
        return (function.getParams().size() - index - 1) * wordSize;
    }

    /**
     * Returns offset of the return address relative to FP for function represented
     * by given FuncInfo.
     */
    private int returnAddressOffset(FuncInfo function) {
        // Both fixed offsets match where emitPrologue saves RA and the caller's FP: one and two
        // words below FP. The function argument is not used.
        return -1 * wordSize;
    }

    /**
     * Returns offset of the control-link relative to FP for function represented by
     * given FuncInfo.
     */
    private int controlLinkOffset(FuncInfo function) {
        return -2 * wordSize;
    }

    /**
     * Returns offset from FP of the parameters section for function represented by
     * given FuncInfo.
     */
    private int paramsOffset(FuncInfo function) {
        // The static link is stored just above the arguments. With 2 parameters it is 2 words
        // above FP, which is where emitCallExpr stores it through storeArgument at position
        // args.size().
        return (function.getParams().size()) * wordSize;
    }

    /**
     * Returns text to be emitted as ASM comment. Does basic formatting by
     * delegating to String::format.
     */
    private static String formatComment(String comment, Object... args) {
        return String.format(comment, args);
    }

    /**
     * Returns the first temporary register that is not in the given set
     */
    private Register findFreeTemp(Register... except) {
        // Linear scan: each of T0..T6 is compared against every excluded register. For example,
        // excluding T0 and T2 returns T1.
        for (var temp : TEMP_REGISTERS) {
            var used = false;
            for (var notTemp : except) {
                if (notTemp == temp) {
                    used = true;
                    break;
                }
            }
            if (!used) return temp;
        }
        // Reached only when all seven temporaries are excluded.
        throw new Error("no temporaries available");
    }

    @Override
    protected void initAsmConstants() {
        super.initAsmConstants();
        // Makes the header sizes available to the runtime routines as assembler symbols.
        asmWriter.defineSym("listHeaderWords", listHeaderWords);
        asmWriter.defineSym("strHeaderWords", strHeaderWords);
        // bool.True and bool.False resolve to the labels of the two shared boolean constant
        // objects.
        asmWriter.defineSym("bool.True", constants.getBoolConstant(true).labelName);
        asmWriter.defineSym("bool.False", constants.getBoolConstant(false).labelName);
    }

    @Override
    protected String getStandardLibraryCode(String name, String lib) {
        // Names the base class already knows take priority; only otherwise is a resource file
        // looked up here.
        String standardFunctions = super.getStandardLibraryCode(name, lib);
        if (standardFunctions != null) {
            return standardFunctions;
        }
        // Dollar signs are removed from the routine name, and .os is appended, to form the
        // resource file name.
        String filename = name.replace("$", "") + ".os";
        String content = Utils.getResourceFileAsString(lib + filename);
        // A missing resource yields null, the same result as an unknown name in the base class.
        if (content == null) {
            return null;
        }
        // Decode the stored library text character by character.
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < content.length()) {
            // Each stored character is XORed with a key that depends on its position, (i + 1) %
            // 127 + 1, and then 128 is subtracted. Keys run from 1 to 127: i = 0 gives 2, i = 125
            // gives 127, and i = 126 gives 1, after which the cycle repeats.
            int c = ((content.charAt(i)) ^ ((i + 1) % 127 + 1));
            i++;
            sb.append((char) (c - 128));
        }
        return sb.toString();
    }

    @Override
    protected void emitCustomCode() {
        // The __str__ attribute offset is computed once and reused by every error stub, so that A1
        // points at the message's attribute rather than at the object start.
        int strAttrOffset = getAttrOffset(strClass, "__str__");
        emitStdFunc(concatLabel, REF_CODE_DIR);
        emitStdFunc(conslistLabel, REF_CODE_DIR);
        emitStdFunc(strcatLabel, REF_CODE_DIR);
        emitStdFunc(streqlLabel, REF_CODE_DIR);
        emitStdFunc(strneqlLabel, REF_CODE_DIR);
        emitStdFunc(makeintLabel, REF_CODE_DIR);
        emitStdFunc(makeboolLabel, REF_CODE_DIR);
        emitStdFunc(noconvLabel, REF_CODE_DIR);
        // initCharsUsed is set by emitStrCharAt, so it reflects only the code generated before
        // this method runs. When no string indexing was generated, the routine from the
        // dummy-initchars resource is emitted under the same label, so the JAL in emitTopLevel
        // still resolves.
        if (initCharsUsed) {
            emitStdFunc(initCharsLabel, REF_CODE_DIR);
        } else {
            emitStdFunc(initCharsLabel, "dummy-initchars", REF_CODE_DIR);
        }
        // Each error stub loads an exit code into A0 (4 for None, 2 for division by zero, 3 for an
        // out-of-range index) and its message into A1, then jumps to the shared abort routine.
        asmWriter.emitGlobalLabel(noneErrorLabel);
        String none = "Operation on None";
        asmWriter.emitLI(A0, 4, "Exit code for: " + none);
        // The message is a string constant object; adding the __str__ offset turns its address
        // into the address of that attribute.
        asmWriter.emitLA(A1, constants.getStrConstant(none), "Load error message as str");
        asmWriter.emitADDI(A1, A1, strAttrOffset, "Load address of attribute __str__");
        asmWriter.emitJ(abortLabel, "Abort");
        asmWriter.emitGlobalLabel(divByZeroLabel);
        String divZero = "Division by zero";
        asmWriter.emitLI(A0, 2, "Exit code for: " + divZero);
        asmWriter.emitLA(A1, constants.getStrConstant(divZero), "Load error message as str");
        asmWriter.emitADDI(A1, A1, strAttrOffset, "Load address of attribute __str__");
        asmWriter.emitJ(abortLabel, "Abort");
        asmWriter.emitGlobalLabel(indexErrorLabel);
        String indexError = "Index out of bounds";
        asmWriter.emitLI(A0, 3, "Exit code for: " + indexError);
        asmWriter.emitLA(A1, constants.getStrConstant(indexError), "Load error message as str");
        asmWriter.emitADDI(A1, A1, strAttrOffset, "Load address of attribute __str__");
        asmWriter.emitJ(abortLabel, "Abort");
    }

    /**
     * Main analysis that emits code corresponding to Node nodes.
     */
    private class NodeEmitter extends AbstractNodeAnalyzer {

        /**
         * Function we are processing or null if processing top-level.
         */
        private final FuncInfo function;
        /**
         * Symbols in the current scope.
         */
        private final SymbolTable<SymbolInfo> symbols;
        /**
         * Generator that performs assignments to targets given a value in a register.
         */
        private final AssignTargetAnalyzer targetAnalyzer = new AssignTargetAnalyzer();
        /**
         * Generator that performs if conditions and jump logic.
         */
        private BranchEmitter branchEmitter = new BranchEmitter();
        /**
         * Label that represents beginning of statements, after frame has been set up.
         */
        private final Label stmtsLabel;
        /**
         * Label that represents end of function.
         */
        private final Label returnLabel;
        /**
         * The current number of temporary values on the execution stack relative to
         * FP.
         */
        private int stackSlots;
        /**
         * The greatest number of temporary values on the execution stack relative to
         * FP.
         */
        private int maxStackSlots;

        /**
         * Create Node generator that works with the given function. Initialize symbol
         * table and label for future return jump.
         *
         * @param function the function we are working with
         * @param stmtsL   entry point for statements in code assembly
         * @param returnL  exit point for statements in code assembly
         */
        NodeEmitter(FuncInfo function, Label stmtsL, Label returnL) {
            this.function = function;
            // Functions use their own scope; top level falls back to the global symbols.
            this.symbols = function != null ? function.getSymbolTable() : globalSymbols;
            this.stmtsLabel = stmtsL;
            this.returnLabel = returnL;
            // The starting slot count covers the two saved words (return address and control link)
            // and, for functions, one slot per local, so later pushes land below them.
            if (this.function != null) {
                this.maxStackSlots = this.stackSlots = 2 + this.function.getLocals().size();
            } else {
                this.maxStackSlots = this.stackSlots = 2;
            }
        }

        /**
         * 统一获取当前 Frame Size 的符号引用 @name.size
         *
         * @return symbolic constant representing framSize for current context
         */
        private String frameSizeSymbol() {
            // Top level uses the ..main name that emitTopLevel defines, and each function uses its
            // own name, defined in emitEpilogue. The returned text carries a leading @, while
            // defineSym receives the bare name.
            if (function == null) {
                return "@..main.size";
            } else {
                return String.format("@%s.size", function.getFuncName());
            }
        }

        /**
         * Emit callee-preserved prologue code for the current function. Must be called
         * before visit of first statement.
         */
        private void emitPrologue() {
            // The frame size is symbolic here because maxStackSlots is final only after the body
            // is generated. RA and the old FP go into the top two words of the new frame, and FP
            // becomes the old SP, so the caller's last argument sits at FP+0.
            asmWriter.emitADDI(SP, SP, "-" + frameSizeSymbol(), "Reserve space for stack frame.");
            asmWriter.emitSW(RA, SP, frameSizeSymbol() + -wordSize, "return address");
            asmWriter.emitSW(FP, SP, frameSizeSymbol() + -2 * wordSize, "control link");
            asmWriter.emitADDI(FP, SP, frameSizeSymbol(), "New fp is at old SP.");
            if (function != null) {
                List<StackVarInfo> locals = function.getLocals();
                for (int i = 0; i < locals.size(); i++) {
                    StackVarInfo varInfo = locals.get(i);
                    // Each local starts from its declared literal, which the literal emitters
                    // leave in A0.
                    Literal value = varInfo.getInitialValue();

                    // 默认初始化 Literal 表达式
                    analyzer.dispatchLiteral(value);
                    // 装箱操作
                    if (value.getInferredType().equals(Type.INT_TYPE)) {
                        // An unboxed int or bool literal is boxed only when the local's declared
                        // type differs, such as an object-typed local initialized with 5.
                        if (!varInfo.getVarType().equals(Type.INT_TYPE)) {
                            analyzer.boxInt(A0);
                        }
                    } else if (value.getInferredType().equals(Type.BOOL_TYPE)) {
                        if (!varInfo.getVarType().equals(Type.BOOL_TYPE)) {
                            analyzer.boxBool(A0);
                        }
                    }
                    // Local i lives at slot 3 + i, just below the two saved words. This matches
                    // the initial stackSlots count of 2 plus the number of locals.
                    asmWriter.emitSW(A0, FP, -(3 + i) * wordSize, "local variable " + varInfo.getVarName());
                }
            }
        }

        /**
         * Emit callee-saved epilogue code for the current function. Must be called
         * after last statement is processed. This prepares the stack frame for
         * returning to caller, and emits a return instruction.
         */
        private void emitEpilogue() {
            // Defining the size symbol here resolves the forward references made by the prologue
            // and by restoreSp. Top level defines its own symbol in emitTopLevel, because function
            // is null there.
            asmWriter.defineSym(function.getFuncName() + ".size", frameSize());
            // RA must be reloaded before FP is overwritten, since both loads are FP-relative.
            asmWriter.emitLW(RA, FP, returnAddressOffset(function), "Get return address");
            asmWriter.emitLW(FP, FP, controlLinkOffset(function), "Use control link to restore caller's fp");
            // SP is expected to be at the frame bottom, where the prologue and every restoreSp
            // leave it, so adding the frame size gives back the caller's SP.
            asmWriter.emitADDI(SP, SP, frameSizeSymbol(), "Restore stack pointer");
            asmWriter.emitJR(RA, "Return to caller");
        }

        /**
         * Handle an expression statement. Evaluate value for side-effect then throw it
         * away.
         *
         * @param stmt non-null statement
         * @return null
         */
        public Register emitExprStmt(ExprStmt stmt) {
            this.dispatchExpr(stmt.expr);
            return null;
        }

        /**
         * Handle a None literal node. Load (do not box) a None value into A0, then
         * return A0.
         *
         * @param cte non-null NoneLiteral
         * @return A0
         */
        public Register emitNoneLiteral(NoneLiteral cte) {
            // None is represented by the zero word, never by a pointer.
            asmWriter.emitMV(A0, ZERO, formatComment("Load None"));
            return A0;
        }

        /**
         * Handle an integer literal node. Load (do not box) the int value into A0, then
         * return A0.
         *
         * @param cte non-null IntegerLiteral
         * @return A0
         */
        public Register emitIntegerLiteral(IntegerLiteral cte) {
            // The value stays unboxed; callers box it through convertForAssign when it flows into
            // a non-int slot.
            asmWriter.emitLI(A0, cte.value, formatComment("Load integer literal %d", cte.value));
            return A0;
        }

        /**
         * Routes a raw int through makeint, which takes and returns its value in A0. A value held
         * in another register is copied into A0 first and the boxed pointer is copied back, so the
         * caller finds the result in the same register. A0 is overwritten in every case.
         */
        private void boxInt(Register value) {
            if (value != A0) {
                asmWriter.emitMV(A0, value, "Argument to makeint routine.");
            }
            asmWriter.emitJAL(makeintLabel, "Box integer");
            if (value != A0) {
                asmWriter.emitMV(value, A0, "Move result");
            }
        }

        /**
         * Handle a boolean literal node. Load (do not box) the boolean value into A0,
         * then return A0.
         *
         * @param cte non-null BooleanLiteral
         * @return A0
         */
        public Register emitBooleanLiteral(BooleanLiteral cte) {
            asmWriter.emitLI(A0, cte.value ? 1 : 0, formatComment("Load boolean literal: %s", cte.value));
            return A0;
        }

        /**
         * 对 Node 中的 bool 型数据装箱
         *
         * @param reg 待装箱的 bool 型数据
         *            注意实现将原始值装入 A0, 调用 makebool方法装箱
         */
        private void boxBool(Register reg) {
            // Unlike boxInt, the boxed result stays only in A0 and is not copied back;
            // convertForAssign moves it to the original register itself.
            if (reg != A0) {
                // 实现将原始值装入 A0,
                asmWriter.emitMV(A0, reg, "Argument to makebool");
            }
            // 调用 makebool方法装箱
            asmWriter.emitJAL(makeboolLabel, "Box boolean");
        }

        /**
         * Handle a string literal node. Load the string constant into A0,then return A0
         *
         * @param cte non-null StringLiteral
         * @return A0
         */
        public Register emitStringLiteral(StringLiteral cte) {
            // String literals are preallocated constant objects, so only their address is loaded
            // and no boxing is needed.
            asmWriter.emitLA(A0, constants.getStrConstant(cte.value), formatComment("Load string literal", cte.value));
            return A0;
        }

        private Register emitConstruction(ClassInfo classInfo) {
            // Type tags 1 and 2 are the unboxed int and bool classes
            if (classInfo.getTypeTag() == 1 || classInfo.getTypeTag() == 2) {
                // int() and bool() produce the zero word, meaning 0 or False, without any
                // allocation.
                asmWriter.emitMV(A0, ZERO, "Special cases: int and bool unboxed.");
                return A0;
            }
            // Allocation starts from the class prototype, and the new object's address comes back
            // in A0.
            asmWriter.emitLA(A0, classInfo.getPrototypeLabel(),
                    formatComment("Load pointer to prototype of: %s", classInfo.getClassName()));
            asmWriter.emitJAL(objectAllocLabel, "Allocate new object in A0");
            Register objectReg = A0;
            // The new object is saved in a slot because the __init__ call overwrites A0. The
            // object, not __init__'s return value, is the value of the whole expression.
            pushTemp(objectReg);

            // create constructor arguments
            int stackAlloc = allocSlots(1);
            // The object is the only argument (self), stored at position 0, which setSpToArgs
            // makes the SP.
            storeArgument(objectReg, 0);
            setSpToArgs();

            // call constructor
            Register initMethodAddr = A1;
            String className = classInfo.getClassName();
            // Two loads: the dispatch table pointer from the object, then the __init__ entry from
            // that table.
            asmWriter.emitLW(initMethodAddr, objectReg, getDispatchTableOffset(),
                    "Load address of object's dispatch table");
            asmWriter.emitLW(initMethodAddr, initMethodAddr,
                    getMethodOffset(classInfo, "__init__"),
                    formatComment("Load address of method: %s.%s", className, "__init__"));
            asmWriter.emitJALR(initMethodAddr, formatComment("Invoke method: %s.%s", className, "__init__"));

            // pop temporaries, including constructor arguments
            restoreSp();
            popSlots(stackAlloc);

            popTemp(A0);
            return A0;
        }

        /**
         * Handle a function (non-method) call expression.
         */
        public Register emitCallExpr(CallExpr expr) {
            // The callee name is resolved in the current scope; a class name means object
            // construction.
            SymbolInfo info = symbols.get(expr.function.name);
            if (info instanceof ClassInfo) {
                return emitConstruction((ClassInfo) info);
            } else {
                assert info instanceof FuncInfo : "Semantic analysis ensures that function exists";
                FuncInfo func = (FuncInfo) info;
                FuncType type = (FuncType) expr.function.getInferredType();
                int stackAlloc;
                // Nested functions receive a hidden extra argument, the static link, which is
                // stored above the regular arguments.
                if (func.getDepth() > 0) { // function is nested
                    // fetch the static link, which is the FP of the outer function
                    int outerDepth = function.getDepth();
                    int calleeDepth = func.getDepth();
                    assert outerDepth >= calleeDepth - 1 : "Cannot invoke more than 1 extra depth down";
                    // Counts how many static links to follow from the caller's frame. A depth-1
                    // caller invoking its own nested depth-2 function gives 0, so the caller's FP
                    // is the link. A depth-2 caller invoking a sibling at depth 2 gives 1.
                    int outerFrames = outerDepth - calleeDepth + 1;
                    assert outerFrames >= 0;
                    Register staticLinkReg = T0;
                    FuncInfo current = function;
                    asmWriter.emitMV(staticLinkReg, FP, formatComment("Get static link to %s", function.getFuncName()));
                    while (outerFrames > 0) {
                        String fmt = formatComment("Get static link to %s",
                                current.getParentFuncInfo().getFuncName());
                        // Each step reads the static link saved in the current function's frame,
                        // just above that function's parameters.
                        asmWriter.emitLW(staticLinkReg, staticLinkReg,
                                paramsOffset(current), fmt);
                        current = current.getParentFuncInfo();
                        outerFrames--;
                    }
                    // make enough room for all of the arguments to be pushed onto the stack
                    stackAlloc = allocSlots(1 + expr.args.size());
                    // Stored immediately because T0 may be overwritten while the arguments are
                    // evaluated.
                    storeArgument(staticLinkReg, expr.args.size());
                } else {
                    stackAlloc = allocSlots(expr.args.size());
                }
                // Arguments are evaluated left to right, and each is stored before the next is
                // computed. The first argument takes the highest position, args.size() - 1, and
                // the last takes 0, at SP.
                for (int i = 0; i < expr.args.size(); i += 1) {
                    Expr arg = expr.args.get(i);
                    Register valueReg = (Register) dispatchExpr(arg);
                    // Boxes an unboxed int or bool when the parameter's declared type differs from
                    // the argument's static type.
                    convertForAssign(valueReg, type.getParamType(i), arg.getInferredType());
                    storeArgument(valueReg, expr.args.size() - i - 1);
                }
                // During the call SP points at the last argument, and the callee's prologue makes
                // that address its FP.
                setSpToArgs();
                asmWriter.emitJAL(func.getCodeLabel(), formatComment("Invoke function: %s", func.getFuncName()));
                // SP returns to the frame bottom, and the argument slots leave the compile-time
                // count; the result stays in A0.
                restoreSp();
                popSlots(stackAlloc);
                return A0;
            }
        }

        /**
         * Handle a ReturnStmt node.
         */
        public Register emitReturn(ReturnStmt stmt) {
            // A bare return yields None, the zero word.
            if (stmt.value == null) {
                asmWriter.emitMV(A0, ZERO, "Returning None implicitly");
            } else {
                Register exprReg = (Register) this.dispatchExpr(stmt.value);
                // Boxes when the declared return type differs from the value's static type, such
                // as an int returned from a function declared to return object.
                convertForAssign(exprReg, function.getReturnType(), stmt.value.getInferredType());
                if (exprReg != A0) {
                    asmWriter.emitMV(A0, exprReg, "Move return value to A0");
                }
            }
            // Every return shares the code at returnLabel, so restoring RA, FP and SP happens in
            // one place.
            asmWriter.emitJ(returnLabel, "Go to return");
            return null;
        }

        /**
         * Handle a method call Node.
         */
        public Register emitMethodCall(MethodCallExpr expr) {
            // Evaluation order: the receiver first, then the None check, then the arguments left
            // to right.
            Register objectReg = (Register) this.dispatchExpr(expr.method.object);
            FuncType functionType = (FuncType) expr.method.getInferredType();

            int parameterSlots = expr.args.size();
            // An unboxed int or bool receiver is boxed first so that it can be dispatched on as an
            // object.
            convertForAssign(objectReg, Type.OBJECT_TYPE, expr.method.object.getInferredType());

            Label okLabel = generateLocalLabel();
            // A None receiver aborts through the shared handler before any argument is evaluated.
            asmWriter.emitBNEZ(objectReg, okLabel, "Ensure not None");
            asmWriter.emitJ(noneErrorLabel, "Go to error handler");
            asmWriter.emitLocalLabel(okLabel, "Not None");

            // The receiver takes position parameterSlots, the highest, as the implicit first
            // parameter; the explicit arguments fill the positions below it.
            int stackAlloc = allocSlots(1 + parameterSlots);
            storeArgument(objectReg, parameterSlots);
            // compute each argument and store on stack
            for (int i = 0; i < expr.args.size(); i += 1) {
                Expr arg = expr.args.get(i);
                Register valueReg = (Register) this.dispatchExpr(arg);
                // Uses parameter type i + 1 because index 0 of the method's type is the receiver.
                convertForAssign(valueReg, functionType.getParamType(i + 1), arg.getInferredType());
                storeArgument(valueReg, parameterSlots - i - 1);
            }

            Register methodAddressReg = A1;
            Register receiverReg = A0;
            // reload the receiver object from its argument slot
            peekSlot(expr.args.size(), receiverReg);
            // The method offset comes from the receiver's static class, while the address is read
            // from the actual object's dispatch table, so an overriding method is the one called.
            ClassInfo classInfo = getClassInfo(expr.method);
            String className = classInfo.getClassName();
            String methodName = expr.method.member.name;

            asmWriter.emitLW(methodAddressReg, receiverReg, getDispatchTableOffset(),
                    "Load address of object's dispatch table");
            asmWriter.emitLW(methodAddressReg, methodAddressReg,
                    getMethodOffset(classInfo, methodName),
                    formatComment("Load address of method: %s.%s", className, methodName));

            setSpToArgs();
            asmWriter.emitJALR(methodAddressReg,
                    formatComment("Invoke method: %s.%s", className, methodName));

            restoreSp();
            popSlots(stackAlloc);
            return A0;
        }

        /**
         * Helper to load (write = false) or assign (write = true) identifier contents.
         */
        private Register emitVarAccess(Identifier id, Register value, boolean write) {
            SymbolInfo symInfo = this.symbols.get(id.name);
            // Scratch register for global stores and static-link walks, chosen to differ from the
            // value register.
            Register r = value != T0 ? T0 : T1; // tmp register if you need one
            if (symInfo instanceof GlobalVarInfo) {
                GlobalVarInfo var = (GlobalVarInfo) symInfo;
                Label label = var.getLabel();
                if (write) {
                    // Storing to a label needs a scratch register to form the address.
                    asmWriter.emitSW(value, label, r,
                            formatComment("Assign global: %s (using tmp register)",
                                    var.getVarName()));
                } else {
                    asmWriter.emitLW(value, label,
                            formatComment("Load global: %s", var.getVarName()));
                }
            } else {
                StackVarInfo var = (StackVarInfo) symInfo;
                String varName = var.getVarName();
                // Nesting distance between the accessing function and the function that owns the
                // variable; 0 means the variable is in the current frame.
                int depthDiff = this.function.getDepth() - var.getFuncInfo().getDepth();
                if (depthDiff == 0) {
                    int offset = localOffset(function, varName);
                    if (write) {
                        asmWriter.emitSW(value, FP, offset,
                                formatComment("Assign var: %s.%s",
                                        function.getFuncName(),
                                        varName));
                    } else {
                        asmWriter.emitLW(value, FP, offset,
                                formatComment("Load var: %s.%s",
                                        function.getFuncName(),
                                        varName));
                    }
                } else {
                    Register parentFPReg = FP;
                    FuncInfo function = this.function;
                    // Follows one static link per level of nesting, each read just above that
                    // function's parameters. With depthDiff 2, the first load reads the current
                    // frame's link and the second reads the parent's, leaving the owner's FP in r.
                    while (depthDiff > 0) {
                        FuncInfo parentFunction = function.getParentFuncInfo();
                        int staticLinkOffset = paramsOffset(function);
                        asmWriter.emitLW(r, parentFPReg, staticLinkOffset,
                                formatComment("Load static link from %s to %s",
                                        function.getFuncName(),
                                        parentFunction.getFuncName()));
                        function = parentFunction;
                        parentFPReg = r;
                        depthDiff--;
                    }
                    // The offset is computed for the owning function, because its parameter count
                    // defines where the variable lives.
                    int offset = localOffset(function, varName);
                    String access = write ? "Assign" : "Load";
                    String comment = formatComment("%s var: %s.%s", access, function.getFuncName(), varName);
                    if (write) {
                        asmWriter.emitSW(value, parentFPReg, offset, comment);
                    } else {
                        asmWriter.emitLW(value, parentFPReg, offset, comment);
                    }
                }
            }
            // A load returns the register the value was loaded into, and a store returns the
            // register that held the stored value.
            return value;
        }

        /**
         * Handle an IdentifierExpr node.
         */
        public Register emitIdentifierLoad(Identifier id) {
            // Identifier loads always land in A0.
            return emitVarAccess(id, A0, false);
        }

        /**
         * Handle an AssignStmt node.
         */
        public Register emitAssign(AssignStmt stmt) {
            List<Expr> targets = stmt.targets;
            Type rhsType = stmt.value.getInferredType();
            int position = 0;
            // In a chained assignment such as a = b = e, e is evaluated once. With three targets,
            // position 0 uses the evaluated register and pushes it, position 1 peeks it into A0,
            // and position 2 pops it into A0. The slot copy is needed because a store into one
            // target may clobber registers.
            for (Expr target : targets) {
                if (position == 0) {
                    targetAnalyzer.valueRegister = (Register) dispatchExpr(stmt.value);
                    if (targets.size() > 1) {
                        pushTemp(targetAnalyzer.valueRegister);
                    }
                } else {
                    targetAnalyzer.valueRegister = A0;
                    if (position + 1 < targets.size()) {
                        peekSlot(0, targetAnalyzer.valueRegister);
                    } else {
                        popTemp(targetAnalyzer.valueRegister);
                    }
                }
                position += 1;
                // The target analyzer only turns the target expression into an object; no code is
                // emitted until assignValue.
                AssignTarget assignTarget = (AssignTarget) targetAnalyzer.dispatchExpr(target);
                // The right-hand side's static type is passed so that each target can box
                // according to its own declared type.
                assignTarget.assignValue(targetAnalyzer.valueRegister, rhsType);
            }
            return null;
        }

        /**
         * 获取 memberExpr 表示的 ClassInfo 信息
         * memberExpr 非法则抛出异常 (但这在 check 时已经排除, 不会发生)
         *
         * @param memberExpr 属性读写节点表达式
         * @return memberExpr 表示的 ClassInfo 对象
         */
        private ClassInfo getClassInfo(MemberExpr memberExpr) {
            assert memberExpr.object.getInferredType() instanceof ClassValueType
                    : "Type checker ensures that objects are of class type";
            // The class is looked up by the name of the object's static type in the global
            // symbols, never in a local scope.
            String objClassName = memberExpr.object.getInferredType().className();
            SymbolInfo classInfo = globalSymbols.get(objClassName);
            assert classInfo instanceof ClassInfo
                    : "Semantic analysis ensures that class exists";
            return (ClassInfo) classInfo;
        }

        /**
         * 属性的读写操作
         *
         * @param obj      被访问的属性所在的对象
         * @param memberExpr 属性读写节点表达式
         * @param val         读写的属性值
         * @param write       write 为 true, read 为 false
         * @return 内存加载到寄存器的值的寄存器
         */
        private Register emitAttributeAccess(Register obj, MemberExpr memberExpr, Register val,
                boolean write) {
            ClassInfo classInfo = getClassInfo(memberExpr);

            String className = classInfo.getClassName();

            // 对象非 None
            Label notNoneLabel = generateLocalLabel();
            // Accessing an attribute of None aborts through the shared handler.
            asmWriter.emitBNEZ(obj, notNoneLabel, "Ensure not None");
            asmWriter.emitJ(noneErrorLabel, "Go to error handler");
            asmWriter.emitLocalLabel(notNoneLabel, "Not None");

            // The attribute is stored at obj + offset
            String attrName = memberExpr.member.name;
            // The offset from the object's start is taken from the static class's attribute
            // layout.
            int attributeOffset = getAttrOffset(classInfo, attrName);
            if (write) {
                asmWriter.emitSW(val, obj, attributeOffset,
                        formatComment("Set attribute: %s.%s", className, attrName));
            } else {
                asmWriter.emitLW(val, obj, attributeOffset,
                        formatComment("Get attribute: %s.%s", className, attrName));
            }
            return val;
        }

        /**
         * Handle a MemberExpr node.
         *
         * @param memberExpr 非空 MemberExpr 节点
         * @return 必须返回 Register 寄存器位置, 保存从内存加载的属性值
         */
        public Register emitMemberLoad(MemberExpr memberExpr) {
            // The object register serves both for the None check and as the base address, and the
            // attribute is loaded into A0.
            Register objReg = (Register) dispatchExpr(memberExpr.object);
            return emitAttributeAccess(objReg, memberExpr, A0, false);
        }

        /**
         * Handle a binary expression.
         *
         * @param binaryExpr non-null BinaryExpr
         * @return Register where result would be
         */
        public Register emitBinaryExpr(BinaryExpr binaryExpr) {
            // is is handled first because it compares references of any type. The remaining cases
            // are chosen by the left operand's static type, relying on the type checker to have
            // matched the right operand.
            if ("is".equals(binaryExpr.operator)) {
                return emitIsExpr(binaryExpr);
            }
            if (INT_TYPE.equals(binaryExpr.left.getInferredType())) {
                assert INT_TYPE.equals(binaryExpr.right.getInferredType())
                        : "Type checking ensures both operands of binary expression are of same type";
                return emitIntBinary(binaryExpr);
            }
            if (BOOL_TYPE.equals(binaryExpr.left.getInferredType())) {
                assert BOOL_TYPE.equals(binaryExpr.right.getInferredType())
                        : "Type checking ensures both operands of binary expression are of same type";
                return emitBoolBinary(binaryExpr);
            }
            if (STR_TYPE.equals(binaryExpr.left.getInferredType())) {
                assert STR_TYPE.equals(binaryExpr.right.getInferredType())
                        : "Type checking ensures both operands of binary expression are of same type";
                return emitStrBinary(binaryExpr);
            }
            if (binaryExpr.left.getInferredType().isListType()) {
                assert binaryExpr.right.getInferredType().isListType()
                        : "Type checking ensures both operands of binary expression are of same type";
                return emitListConcat(binaryExpr);
            }
            // Reached for an operand type that has no binary operator handled here.
            throw new Error("Unrecognized binary operand type: " + binaryExpr.getInferredType());
        }

        private Register emitIsExpr(BinaryExpr expr) {
            Register left = (Register) dispatchExpr(expr.left);
            // The left value is saved in a slot because evaluating the right operand may reuse its
            // register.
            pushTemp(left);
            Register right = (Register) dispatchExpr(expr.right);
            // The scratch register is chosen to differ from the right operand's register, so the
            // pop does not overwrite it.
            Register tmp = right != T0 ? T0 : T1;
            popTemp(tmp);
            Register dst = A0;
            // An XOR of equal pointers is 0, which SEQZ turns into 1 (True).
            asmWriter.emitXOR(dst, tmp, right, "Compare references");
            asmWriter.emitSEQZ(dst, dst, "Operator is");
            return dst;
        }

        private Register emitIntBinary(BinaryExpr binaryExpr) {
            Register left = (Register) dispatchExpr(binaryExpr.left);
            // Same save-and-reload pattern as emitIsExpr: the left operand goes into a slot and is
            // read back into T0 or T1.
            pushTemp(left);
            Register right = (Register) dispatchExpr(binaryExpr.right);
            Register tmp = right != T0 ? T0 : T1;
            popTemp(tmp);
            Register result = A0;
            String operator = binaryExpr.operator;
            switch (operator) {
                case "+":
                    asmWriter.emitADD(result, tmp, right,
                            formatComment("Operator %s", operator));
                    break;
                case "*":
                    asmWriter.emitMUL(result, tmp, right,
                            formatComment("Operator %s", operator));
                    break;
                case "-":
                    asmWriter.emitSUB(result, tmp, right,
                            formatComment("Operator %s", operator));
                    break;
                case "<":
                    asmWriter.emitSLT(result, tmp, right,
                            formatComment("Operator %s", operator));
                    break;
                // <= is built as not (right < left). For 3 <= 3, SLT gives 0 and SEQZ turns that
                // into 1.
                case "<=":
                    asmWriter.emitSLT(result, right, tmp,
                            formatComment("Operator %s", operator));
                    asmWriter.emitSEQZ(result, result,
                            formatComment("Operator %s (..contd)", operator));
                    break;
                // > swaps the SLT operands, since left > right is the same as right < left.
                case ">":
                    asmWriter.emitSLT(result, right, tmp,
                            formatComment("Operator %s", operator));
                    break;
                // >= is built as not (left < right).
                case ">=":
                    asmWriter.emitSLT(result, tmp, right,
                            formatComment("Operator %s", operator));
                    asmWriter.emitSEQZ(result, result,
                            formatComment("Operator %s (..contd)", operator));
                    break;
                // Equality uses XOR: equal values give 0, and SEQZ makes that 1. != applies SNEZ
                // to the same XOR.
                case "==":
                    asmWriter.emitXOR(result, tmp, right,
                            formatComment("Operator %s", operator));
                    asmWriter.emitSEQZ(result, result,
                            formatComment("Operator %s (..contd)", operator));
                    break;
                case "!=":
                    asmWriter.emitXOR(result, tmp, right,
                            formatComment("Operator %s", operator));
                    asmWriter.emitSNEZ(result, result,
                            formatComment("Operator %s (..contd)", operator));
                    break;

                // Modulo and floor division need sign adjustments beyond the truncating hardware
                // instructions; the helpers handle both.
                case "%":
                    emitRemainder(result, tmp, right);
                    break;
                case "//":
                    emitFloorDiv(result, tmp, right);
                    break;
                default:
                    throw new Error("Unrecognized integer binary operator: " + operator);
            }
            return result;
        }

        private void emitFloorDiv(Register dst, Register left, Register right) {
            // dst = left // right
            Label noDivZeroLabel = generateLocalLabel();
            // A zero divisor aborts through the division-by-zero handler.
            asmWriter.emitBNEZ(right, noDivZeroLabel, "Ensure non-zero divisor");
            asmWriter.emitJ(divByZeroLabel, "Go to error handler");
            asmWriter.emitLocalLabel(noDivZeroLabel, "Divisor is non-zero");
            Label endLabel = generateLocalLabel();
            Label diffSignLabel = generateLocalLabel();
            Register tmp = Register.T2;
            // The sign bit of left XOR right is set exactly when the signs differ. In that case
            // truncating DIV would round toward zero instead of down. T2 is the scratch register
            // here, so neither operand may live in T2.
            asmWriter.emitXOR(tmp, left, right, "Check for same sign");
            asmWriter.emitBLTZ(tmp, diffSignLabel, "If !=, need to adjust left operand");
            Label plainDivLabel = generateLocalLabel();
            asmWriter.emitLocalLabel(plainDivLabel, "Plain division");
            asmWriter.emitDIV(dst, left, right, "Operator //");
            asmWriter.emitJ(endLabel, null);
            asmWriter.emitLocalLabel(diffSignLabel, "Operands have differing signs");
            // A zero left operand gives 0 with no adjustment, so it takes the plain division.
            asmWriter.emitBEQZ(left, plainDivLabel, "A zero left operand needs no adjustment");
            // Trace for -7 // 2: tmp is 1, doubled to 2, minus 1 gives 1; left becomes -6, -6 / 2
            // = -3, and subtracting 1 gives -4, the floor of -3.5. For 7 // -2: tmp is -1, left
            // becomes 6, 6 / -2 = -3, and the result is -4. Exact cases also work: -6 // 2
            // computes -5 / 2 = -2 and then -3.
            asmWriter.emitSLT(tmp, ZERO, right, "tmp = 1 if right > 0 else 0");
            asmWriter.emitADD(tmp, tmp, tmp, "tmp *= 2");
            asmWriter.emitADDI(tmp, tmp, -1, "tmp = 1 if right>=0 else -1");
            asmWriter.emitADD(tmp, left, tmp, "Adjust left operand");
            asmWriter.emitDIV(tmp, tmp, right, "Adjusted division, toward 0");
            asmWriter.emitADDI(dst, tmp, -1, "Complete division when signs !=");
            asmWriter.emitLocalLabel(endLabel, "End of //");
        }

        private void emitRemainder(Register dst, Register left, Register right) {
            // dst = left % right
            Label noDivZeroLabel = generateLocalLabel();
            asmWriter.emitBNEZ(right, noDivZeroLabel, "Ensure non-zero divisor");
            asmWriter.emitJ(divByZeroLabel, "Go to error handler");
            asmWriter.emitLocalLabel(noDivZeroLabel, "Divisor is non-zero");
            // T2 and T3 are scratch registers, so neither operand may live in them.
            Register remainderReg = Register.T2;
            Register signReg = Register.T3;
            Label isEqualSignLabel = generateLocalLabel();
            Label endLabel = generateLocalLabel();
            // REM gives a remainder with the dividend's sign, while the result here takes the
            // divisor's sign. For -7 % 2, REM gives -1, whose sign differs from 2, so the result
            // is -1 + 2 = 1. For 7 % -2, REM gives 1, adjusted to 1 + -2 = -1. A zero remainder is
            // never adjusted.
            asmWriter.emitREM(remainderReg, left, right, "Operator rem");
            asmWriter.emitBEQZ(remainderReg, isEqualSignLabel, "If no remainder, no adjustment");
            asmWriter.emitXOR(signReg, remainderReg, right, "Check for differing signs.");
            asmWriter.emitBGEZ(signReg, isEqualSignLabel, "Don't adjust if signs equal.");
            asmWriter.emitADD(dst, remainderReg, right, "Adjust");
            asmWriter.emitJ(endLabel, null);
            asmWriter.emitLocalLabel(isEqualSignLabel, "Store result");
            asmWriter.emitMV(dst, remainderReg, null);
            asmWriter.emitLocalLabel(endLabel, "End of %");
        }

        private Register emitBoolBinary(BinaryExpr binaryExpr) {
            String operator = binaryExpr.operator;

            // and/or evaluate the right operand only when needed. On the short-circuit path,
            // control reaches the end label with the left value still in condReg, while the right
            // operand's register is what gets returned; both paths agree when the two operands
            // produce the same register.
            boolean isShortCircuit = "and".equals(operator) || "or".equals(operator);
            if (isShortCircuit) {
                Label endLabel = generateLocalLabel();
                Register condReg = (Register) dispatchExpr(binaryExpr.left);
                if ("and".equals(operator)) {
                    asmWriter.emitBEQZ(condReg, endLabel, "Operator and: short-circuit left operand");
                } else {
                    assert "or".equals(operator) : "Short-circuiting operand must be one of (and, or)";
                    asmWriter.emitBNEZ(condReg, endLabel, "Operator or: short-circuit left operand");
                }
                Register rightReg = (Register) dispatchExpr(binaryExpr.right);
                asmWriter.emitLocalLabel(endLabel,
                        formatComment("Done evaluating operator: %s", operator));
                return rightReg;
            }
            Register left = (Register) dispatchExpr(binaryExpr.left);
            pushTemp(left);
            Register right = (Register) dispatchExpr(binaryExpr.right);
            Register tmp = right != T0 ? T0 : T1;
            popTemp(tmp);
            Register result = A0;
            // == compares normalized bits: left becomes 0 or 1 and right becomes its negation, so
            // the XOR is 1 exactly when they match. True == True gives 1 XOR 0 = 1, and False ==
            // True gives 0 XOR 0 = 0.
            if ("==".equals(operator)) {
                asmWriter.emitSNEZ(tmp, tmp,
                        "Ensure that operand for == is 1 or 0");
                asmWriter.emitSEQZ(right, right,
                        "Ensure that operand for == is 0 or 1 (flipped)");
                asmWriter.emitXOR(result, tmp, right, "Operator ==");
            } else if ("!=".equals(operator)) {
                asmWriter.emitSNEZ(tmp, tmp,
                        "Ensure that operand for != is 1 or 0");
                asmWriter.emitSNEZ(right, right,
                        "Ensure that operand for != is 1 or 0");
                asmWriter.emitXOR(result, tmp, right, "Operator !=");
            } else {
                throw new Error("Unrecognized boolean binary operator: " + operator);
            }
            return result;
        }

        public Register emitUnaryExpr(UnaryExpr unaryExpr) {
            Register operandReg = (Register) dispatchExpr(unaryExpr.operand);
            // Both operators work in place on the operand's register. not uses SEQZ, turning 0
            // into 1 and any nonzero value into 0; negation computes 0 minus the value.
            if ("not".equals(unaryExpr.operator)) {
                asmWriter.emitSEQZ(operandReg, operandReg, "Logical not");
            }
            else {// 是 "-" 号
                assert "-".equals(unaryExpr.operator);
                asmWriter.emitSUB(operandReg, ZERO, operandReg, "Unary negation");
            }
            return operandReg;
        }

        public Register emitIfExpr(IfExpr expr) {
            Register result = A0;
            Label elseLabel = generateLocalLabel();
            Label endLabel = generateLocalLabel();
            Type resultType = expr.getInferredType();
            // Only the false target is given, so a true condition falls through into the then
            // part.
            branchEmitter.emitBranch(expr.condition, null, elseLabel);
            // Each branch's result is moved into A0 and boxed if its static type differs from the
            // whole expression's type, so both paths leave the same representation in A0.
            asmWriter.emitMV(result, (Register) dispatchExpr(expr.thenExpr), "Set result from 'then' expression");
            convertForAssign(result, resultType, expr.thenExpr.getInferredType());
            asmWriter.emitJ(endLabel, null);

            asmWriter.emitLocalLabel(elseLabel, "Else part");

            asmWriter.emitMV(result, (Register) dispatchExpr(expr.elseExpr), "Set result from 'else' expression");
            convertForAssign(result, resultType, expr.elseExpr.getInferredType());

            asmWriter.emitLocalLabel(endLabel, "End of if-else expression");
            return result;
        }

        /**
         * Handle an IfStmt node. Implement as a branch node followed by labeled code.
         *
         * @param ifStmt non-null IfStmt
         * @return null
         */
        public Register emitIfStmt(IfStmt ifStmt) {
            Label endLabel = generateLocalLabel();
            // With no else body, the false branch targets the end label directly, which saves one
            // jump and one label.
            Label falseLabel = ifStmt.elseBody.isEmpty() ? endLabel : generateLocalLabel();
            branchEmitter.emitBranch(ifStmt.condition, null, falseLabel);
            for (Stmt stmt : ifStmt.thenBody) {
                this.dispatchStmt(stmt);
            }
            if (falseLabel != endLabel) {
                asmWriter.emitJ(endLabel, "Then body complete; jump to end-if");
                asmWriter.emitLocalLabel(falseLabel, "Else body");
                for (Stmt stmt : ifStmt.elseBody) {
                    this.dispatchStmt(stmt);
                }
            }
            asmWriter.emitLocalLabel(endLabel, "End of if-else statement");
            return null;
        }

        /**
         * Handle an for-loop statement node.
         * Uses different implementation based on whether we're
         * iterating over bytes in a str or items in a list.
         *
         * @param forStmt non-null ForStmt
         * @return null
         */
        public Register emitForStmt(ForStmt forStmt) {
            // The loop strategy is chosen by the iterable's static type.
            if (forStmt.iterable.getInferredType().isListType()) {
                emitListForLoop(forStmt);
            } else {
                assert STR_TYPE.equals(forStmt.iterable.getInferredType())
                        : "Type checker ensures that for loop is iterable";
                emitStrForLoop(forStmt);
            }
            return null;
        }

        /**
         * Handle an while-loop statement node.
         * In this function, the and, or short-circuit in condition
         * is allowed.
         *
         * @param whileStmt non-null WhileStmt
         * @return null
         */
        public Register emitWhileStmt(WhileStmt whileStmt) {
            Label topLabel = generateLocalLabel();
            Label testLabel = generateLocalLabel();

            // The test sits at the bottom: one initial jump reaches it, and after that each
            // iteration costs only a single conditional branch back to the top.
            asmWriter.emitJ(testLabel, "Jump to loop test");

            asmWriter.emitLocalLabel(topLabel, "Top of while loop");
            for (Stmt stmt : whileStmt.body) {
                this.dispatchStmt(stmt);
            }
            asmWriter.emitLocalLabel(testLabel, "Test loop condition");
            // Only the true target is given, so a false condition falls through past the loop.
            branchEmitter.emitBranch(whileStmt.condition, topLabel, null);
            return null;
        }

        /**
         * Loads a list expression.
         *
         * @param listExpr non-null ListExpr
         * @return register where list is located
         */
        public Register emitListExpr(ListExpr listExpr) {
            int length = listExpr.elements.size();
            // One slot per element plus one for the length, rounded up for alignment by
            // allocSlots.
            int stackAlloc = allocSlots(length + 1);
            for (int i = 0; i < length; i += 1) {
                Expr elemExpr = listExpr.elements.get(i);
                Register valueReg = (Register) this.dispatchExpr(listExpr.elements.get(i));
                // Each element is boxed when the list's element type differs from its own, such as
                // ints placed in a list of object.
                convertForAssign(valueReg, listExpr.getInferredType().elementType(), elemExpr.getInferredType());
                // Element i goes to position length - i, so the first element is highest and the
                // length sits at position 0, at SP. For [a, b], a is at 2, b at 1, and the length
                // 2 at 0.
                storeArgument(valueReg, length - i);
            }
            // construct a conslist
            asmWriter.emitLI(A0, length, "Pass list length");
            storeArgument(A0, 0);
            setSpToArgs();
            // call method conslist
            asmWriter.emitJAL(conslistLabel, "Move values to new list object");
            restoreSp();
            popSlots(stackAlloc);
            return A0;
        }

        /**
         * Helper function to handle indexing assignment or load.
         *
         * @param listReg   register where list object is located
         * @param indexReg   register where the index value is located
         * @param valueReg   register holding the value to store, or receiving the loaded element
         * @param write      true if we're doing assignment, false if we're loading
         * @return registered where corresponding list element is located
         */
        private Register emitIndexAccess(Register listReg, Register indexReg, Register valueReg,
                boolean write) {
            Label notNoneLabel = generateLocalLabel();
            asmWriter.emitBNEZ(listReg, notNoneLabel, "Ensure not None");
            asmWriter.emitJ(noneErrorLabel, "Go to error handler");
            asmWriter.emitLocalLabel(notNoneLabel, "Not None");
            // The scratch register must differ from all three operands because it holds the length
            // while they are still live.
            Register tmpReg = findFreeTemp(listReg, indexReg, valueReg);
            Label isValidIndexLabel = generateLocalLabel();
            int attrOffset = getAttrOffset(listClass, "__len__");
            asmWriter.emitLW(tmpReg, listReg, attrOffset, "Load attribute: __len__");
            // Unsigned comparison: a negative index reads as a huge unsigned value, so a single
            // BLTU rejects both negative and too-large indices.
            asmWriter.emitBLTU(indexReg, tmpReg, isValidIndexLabel, "Ensure 0 <= index < len");
            asmWriter.emitJ(indexErrorLabel, "Go to error handler");

            // else, index is valid
            asmWriter.emitLocalLabel(isValidIndexLabel, "Index within bounds");
            // Element i follows the list header: its address is list + (i + listHeaderWords) *
            // wordSize. With 4-byte words, index 2 is at byte 24. indexReg is overwritten with
            // this pointer.
            asmWriter.emitADDI(indexReg, indexReg, listHeaderWords, "Compute list element offset in words");
            asmWriter.emitLI(tmpReg, wordSize, "Word size in bytes");
            asmWriter.emitMUL(indexReg, indexReg, tmpReg, "Compute list element offset in bytes");
            asmWriter.emitADD(indexReg, listReg, indexReg, "Pointer to list element");
            if (write) { // valueReg is used as RHS of assignment
                asmWriter.emitSW(valueReg, indexReg, 0, "Set list element");
            } else {
                asmWriter.emitLW(valueReg, indexReg, 0, "Get list element");
            }
            return valueReg;
        }

        /**
         * Handle an index expression node for load.
         *
         * @param indexExpr non-null IndexExpr
         * @return register holding the loaded element
         */
        public Register emitIndexExpr(IndexExpr indexExpr) {
            if (indexExpr.list.getInferredType().isListType()) {
                Register listReg = (Register) dispatchExpr(indexExpr.list);
                // The list is saved while the index is computed, then read back into A0 or A1,
                // whichever the index does not use.
                pushTemp(listReg);
                Register indexReg = (Register) dispatchExpr(indexExpr.index);
                Register tmp = indexReg != A0 ? A0 : A1;
                popTemp(tmp);
                return emitIndexAccess(tmp, indexReg, A0, false);
            }
            assert STR_TYPE.equals(indexExpr.getInferredType())
                    : "Type checker ensures that IndexExpr is only on list or str type";
            // LOAD on string of a[b], a is the string, b is the index.

            Register listReg = (Register) dispatchExpr(indexExpr.list);
            // For strings the pointer is peeked, not popped, because emitStrCharAt reads the
            // string from the slot just below the index it is about to push.
            pushTemp(listReg);
            Register indexReg = (Register) dispatchExpr(indexExpr.index);
            Register tmp = indexReg != A0 ? A0 : A1;
            peekSlot(0, tmp);
            Register boundReg = findFreeTemp(indexReg);
            Label isValidIndexLabel = generateLocalLabel();
            int strLenOffset = getAttrOffset(strClass, "__len__");
            asmWriter.emitLW(boundReg, tmp, strLenOffset, "Load attribute: __len__");
            // Same unsigned bounds check as for lists, against the string's __len__.
            asmWriter.emitBLTU(indexReg, boundReg, isValidIndexLabel, "Ensure 0 <= idx < len");
            asmWriter.emitJ(indexErrorLabel, "Go to error handler");
            asmWriter.emitLocalLabel(isValidIndexLabel, "Index within bounds");
            // The index is pushed so that emitStrCharAt can pop it; afterwards popSlots(1) drops
            // the string slot pushed at the start.
            pushTemp(indexReg);
            Register charReg = emitStrCharAt(false);
            popSlots(1);
            return charReg;
        }

        /**
         * Handle binary expression operation on lists.
         *
         * @param binaryExpr non-null BinaryExpr
         * @return Register where result would be
         */
        private Register emitListConcat(BinaryExpr binaryExpr) {
            assert binaryExpr.operator.equals("+") : "Concat is the only list operator";
            // Four argument positions: 3 and 2 hold the conversion routines for the left and right
            // elements, 1 holds the left list, and 0 holds the right list, at SP.
            int stackAlloc = allocSlots(4);
            ValueType leftType = binaryExpr.left.getInferredType().elementType();
            ValueType rightType = binaryExpr.right.getInferredType().elementType();
            ValueType resultType = binaryExpr.getInferredType().elementType();
            // Each result is stored immediately because emitConversion always returns T0, which
            // the next step reuses.
            storeArgument(emitConversion(resultType, leftType), 3);
            storeArgument(emitConversion(resultType, rightType), 2);
            storeArgument((Register) dispatchExpr(binaryExpr.left), 1);
            storeArgument((Register) dispatchExpr(binaryExpr.right), 0);
            this.setSpToArgs();
            asmWriter.emitJAL(concatLabel, "Call runtime concatenation routine.");
            this.restoreSp();
            this.popSlots(stackAlloc);
            return A0;
        }

        private Register emitConversion(Type toType, Type fromType) {
            // Picks a routine address, not a value. Matching element types get the identity
            // routine, an unboxed int or bool source gets makeint or makebool, and any other
            // reference type gets the identity routine. For example, a left [int] in a result of
            // [object] gets makeint.
            if (toType.equals(fromType)) {
                asmWriter.emitLA(T0, noconvLabel, "Identity conversion");
            } else if (fromType.equals(INT_TYPE)) {
                asmWriter.emitLA(T0, makeintLabel, "Wrap integer conversion");
            } else if (fromType.equals(BOOL_TYPE)) {
                asmWriter.emitLA(T0, makeboolLabel, "Wrap bool conversion");
            } else {
                asmWriter.emitLA(T0, noconvLabel, "Identity conversion");
            }
            return T0;
        }

        private void emitListForLoop(ForStmt forStmt) {
            Register listReg = (Register) dispatchExpr(forStmt.iterable);
            ValueType elementType = forStmt.iterable.getInferredType().elementType();
            Label okLabel = generateLocalLabel();
            // A None iterable aborts before the loop starts.
            asmWriter.emitBNEZ(listReg, okLabel, "Ensure not None");
            asmWriter.emitJ(noneErrorLabel, "Go to error handler");
            asmWriter.emitLocalLabel(okLabel, "Not None");
            // Two slots carry the loop state across the body: the list below and the index on top,
            // so temporaries in the body are placed beneath both.
            pushTemp(listReg);

            Register indexReg = T1;
            asmWriter.emitMV(indexReg, ZERO, "Initialize for-loop index");
            pushTemp(indexReg);

            Label topLabel = generateLocalLabel();
            Label endLabel = generateLocalLabel();

            // The header pops the index and peeks the list, which is then on top. The pop is only
            // a load; the later push restores the compile-time count.
            asmWriter.emitLocalLabel(topLabel, "for-loop header");
            popTemp(indexReg);
            Register listObjReg = T0;
            peekSlot(0, listObjReg);
            Register boundReg = T2;
            int listLenOffset = getAttrOffset(listClass, "__len__");
            asmWriter.emitLW(boundReg, listObjReg, listLenOffset, "Get attribute __len__");
            // Unsigned comparison. The length is read again on every iteration, so the loop sees
            // any change to the list made in the body.
            asmWriter.emitBGEU(indexReg, boundReg, endLabel, "Exit loop if idx >= len(iter)");
            Register tmpReg = boundReg;
            // The index is incremented and pushed back before the element is read, so the slot
            // already holds the next index while the body runs.
            asmWriter.emitADDI(indexReg, indexReg, 1, "Increment idx");
            pushTemp(indexReg);

            // tmpWord->index in words->byte offset->base address of list element
            asmWriter.emitADDI(indexReg, indexReg, 3, "Compute list element offset in words");
            asmWriter.emitLI(tmpReg, wordSize, "Word size in bytes");
            asmWriter.emitMUL(indexReg, indexReg, tmpReg, "Compute list element offset in bytes");
            asmWriter.emitADD(indexReg, listObjReg, indexReg, "Pointer to list element");
            tmpReg = listObjReg;
            asmWriter.emitLW(tmpReg, indexReg, 0, "Get list element");
            // Assigned through the same path an assignment statement uses, boxing if the loop
            // variable's declared type differs from the element type.
            IdentifierTarget idTarget = new IdentifierTarget(forStmt.identifier);
            idTarget.assignValue(tmpReg, elementType);
            // execute the for body
            for (Stmt stmt : forStmt.body) {
                dispatchStmt(stmt);
            }
            // loop back
            asmWriter.emitJ(topLabel, "Loop back to header");
            // loop footer
            asmWriter.emitLocalLabel(endLabel, "for-loop footer");
            // At the footer the compile-time count still includes both loop slots, so releasing
            // them returns to the depth before the loop. The exit branch needs no runtime
            // adjustment because slots are FP-relative.
            popSlots(2);
        }

        /**
         * Handle binary operation on strings.
         *
         * @param binaryExpr non-null BinaryExpr
         * @return Register where result would be
         */
        private Register emitStrBinary(BinaryExpr binaryExpr) {
            if ("==".equals(binaryExpr.operator) || "!=".equals(binaryExpr.operator)) {
                return emitStrCompare(binaryExpr);
            }
            assert "+".equals(binaryExpr.operator)
                    : "Type checker ensures str operators are only ==/!=/+";
            return emitStrConcat(binaryExpr);
        }

        private Register emitStrCompare(BinaryExpr binaryExpr) {
            // Both strings are passed on the stack, left at position 1 and right at position 0,
            // and the routine's result comes back in A0.
            int stackAlloc = allocSlots(2);
            storeArgument((Register) dispatchExpr(binaryExpr.left), 1);
            storeArgument((Register) dispatchExpr(binaryExpr.right), 0);
            setSpToArgs();
            asmWriter.emitJAL("==".equals(binaryExpr.operator) ? streqlLabel
                    : strneqlLabel, "Call string == function");
            restoreSp();
            popSlots(stackAlloc);
            return A0;
        }

        private Register emitStrConcat(BinaryExpr binaryExpr) {
            // Same argument layout as emitStrCompare, but calling strcat.
            int stackAlloc = allocSlots(2);
            storeArgument((Register) dispatchExpr(binaryExpr.left), 1);
            storeArgument((Register) dispatchExpr(binaryExpr.right), 0);
            setSpToArgs();
            asmWriter.emitJAL(strcatLabel, "Call string concatenation function");
            restoreSp();
            popSlots(stackAlloc);
            return A0;
        }

        /**
         * Handle string expression indexing operation and slot operation for
         * string for-loop.
         *
         * @param incIdx true if we also incIdx, false if we don't
         */
        private Register emitStrCharAt(boolean incIdx) {
            Register objReg = A1;
            Register indexReg = T0;
            Register tmpReg = T1;
            Register resultReg = A0;
            int charsOffset = strHeaderWords * wordSize;
            // Recording use makes emitCustomCode emit the real initchars routine, which provides
            // the table read below.
            initCharsUsed = true;
            // Expects the index on top of the stack with the string directly below it; the index
            // is popped and the string is peeked.
            popTemp(indexReg);
            peekSlot(0, objReg);
            // For loops push index + 1 back, so the slot holds the next index while the body runs.
            if (incIdx) {
                asmWriter.emitADDI(tmpReg, indexReg, 1, "Increment index for next iteration");
                pushTemp(tmpReg);
            }
            // Characters are one byte each after the string header, at string + strHeaderWords *
            // wordSize + index.
            asmWriter.emitADDI(indexReg, indexReg, charsOffset, "Convert index to offset to char in bytes");
            asmWriter.emitADD(indexReg, objReg, indexReg, "Get pointer to char");
            asmWriter.emitLBU(indexReg, indexReg, 0, "Load character");
            // each single-character string object takes the header plus one word of characters
            asmWriter.emitLI(tmpReg, (strHeaderWords + 1) * wordSize, null);
            // The byte value selects a table entry. With 4-byte words each entry is 20 bytes, so a
            // byte value of 3 gives an offset of 60 from allChars.
            asmWriter.emitMUL(indexReg, indexReg, tmpReg, "Multiply by size of string object");
            asmWriter.emitLA(resultReg, allCharsLabel, "Index into single-char table");
            asmWriter.emitADD(resultReg, resultReg, indexReg, null);
            // Returns a pointer to a shared single-character string object; no new string is
            // allocated.
            return resultReg;
        }

        private void emitStrForLoop(ForStmt forStmt) {
            Register strReg = (Register) dispatchExpr(forStmt.iterable);
            pushTemp(strReg);
            Register idxReg = T1;
            asmWriter.emitMV(idxReg, ZERO, "Initialize for-loop index");
            pushTemp(idxReg);
            Label topLabel = generateLocalLabel();
            Label endLabel = generateLocalLabel();
            asmWriter.emitLocalLabel(topLabel, "for-loop header");
            // Unlike the list loop, this header only peeks the index. emitStrCharAt then pops it
            // and pushes index + 1, so two loop slots stay reserved during the body.
            peekSlot(0, idxReg);
            Register objReg = T0;
            peekSlot(1, objReg);
            Register lengthReg = T2;
            int strLenOffset = getAttrOffset(strClass, "__len__");
            asmWriter.emitLW(lengthReg, objReg, strLenOffset, "Get attribute __len__");
            // Exits once index >= length, using an unsigned comparison; the length is read again
            // on every iteration.
            asmWriter.emitBGEU(idxReg, lengthReg, endLabel, "Exit loop if idx >= len(iter)");
            Register charReg = emitStrCharAt(true);
            IdentifierTarget idTarget = new IdentifierTarget(forStmt.identifier);
            // Each character is a str object, assigned to the loop variable with the str type, so
            // no boxing happens.
            idTarget.assignValue(charReg, STR_TYPE);
            // execute statements in for loop
            for (Stmt stmt : forStmt.body) {
                dispatchStmt(stmt);
            }
            // loop back
            asmWriter.emitJ(topLabel, "Loop back to header");
            // loop footer
            asmWriter.emitLocalLabel(endLabel, "for-loop footer");
            popSlots(2);
        }

        /**
         * 赋值前的类型转换:
         * 源类型为未装箱的 int 或 bool 且目标类型不同时, 装箱并把结果放回 val 寄存器;
         * 其余情况不做操作
         *
         * @param val Register where the value is located
         * @param targetType  目标类型 Type
         * @param valType     源类型 Type
         */
        private void convertForAssign(Register val, Type targetType, Type valType) {
            // For an int in T1 assigned to an object target, the boxed pointer ends up in T1 as
            // well as in A0. Every other pair, including str and object values, is left untouched.
            if (valType.equals(INT_TYPE) && !targetType.equals(INT_TYPE)) {
                boxInt(val);
                if (val != A0) {
                    asmWriter.emitMV(val, A0, null);
                }
            } else if (valType.equals(BOOL_TYPE) && !targetType.equals(BOOL_TYPE)) {
                boxBool(val);
                if (val != A0) {
                    asmWriter.emitMV(val, A0, null);
                }
            }
        }

        /**
         * 将寄存器 source 中的值保存到栈上, 压栈
         * 在栈上加一个数, 即 stackSlots+1 个数
         *
         * @param source the Register where the value to be saved is located
         */
        private void pushTemp(Register source) {
            // Slots grow downward from FP, with slot n at FP - n * wordSize. The maximum is
            // tracked so the frame is sized for the deepest point reached.
            this.stackSlots += 1;
            if (this.stackSlots > this.maxStackSlots) {
                this.maxStackSlots = this.stackSlots;
            }
            asmWriter.emitSW(source, FP, -stackSlots * wordSize,
                    formatComment("Push on stack slot %d", stackSlots));
        }

        /**
         * 将寄存器 source 存入位置为 cellRef 的栈上
         * 这里的栈可以访问任意位置, 所以用 cellRef 参数传入栈中的位置
         *
         * @param source the Register where the value to be saved is located
         * @param cellRef   the position of the argument, counted from the last one
         */
        private void storeArgument(Register source, int cellRef) {
            // Position 0 is the word at FP - stackSlots * wordSize, where setSpToArgs points SP,
            // and position k is k words above it. Positions must first be reserved with
            // allocSlots.
            assert cellRef + 2 < this.maxStackSlots : "Invalid stack location";
            asmWriter.emitSW(source, FP, (cellRef - this.stackSlots) * wordSize,
                    formatComment("Push argument %d from last.", cellRef));
        }

        /**
         * 栈上弹出一个元素, 保存到目标寄存器 target
         * 即 stackSlots减的过程
         *
         * @param target the Register where the value would be stored
         */
        private void popTemp(Register target) {
            // Reads the top slot and only lowers the count; memory is untouched.
            asmWriter.emitLW(target, FP, -stackSlots * wordSize,
                    formatComment("Pop stack slot %d", stackSlots));
            this.stackSlots -= 1;
        }

        /**
         * 栈上弹出 numValues 个元素
         *
         * @param numValues the number of values to be popped
         */
        private void popSlots(int numValues) {
            // Purely a compile-time adjustment; no instruction is emitted.
            this.stackSlots -= numValues;
        }

        /**
         * stackSlots 增加 numSlots 个, 带16字节对齐, 而不是直接 stackSlots+=numSlots
         *
         * @param numSlots the number of slots the stack grows
         * @return The number of allocated slots
         */
        private int allocSlots(int numSlots) {
            int previousSlots = this.stackSlots;
            // Rounds the new depth up to a multiple of 16 bytes so SP stays aligned at calls. With
            // 4-byte words, stackSlots 5 plus 2 slots is 28 bytes, rounded to 32, so stackSlots
            // becomes 8 and 3 is returned. Callers release exactly the returned count.
            this.stackSlots = (((numSlots + this.stackSlots) * wordSize + 15) & (~15)) / wordSize;
            if (this.stackSlots > this.maxStackSlots) {
                this.maxStackSlots = this.stackSlots;
            }
            return this.stackSlots - previousSlots;
        }

        /**
         * 获取栈上 slotOffset 对应的值, 保存到目标寄存器 target
         * slot 自顶向下编号
         *
         * @param slotOffset the position relative to the current slot
         * @param target     the Register where the value would be stored
         */
        private void peekSlot(int slotOffset, Register target) {
            // Slot 0 is the most recent push, and the address matches storeArgument for the same
            // position.
            int index = this.stackSlots - (slotOffset + 1);
            asmWriter.emitLW(target, FP, (slotOffset - this.stackSlots) * wordSize,
                    formatComment("Peek stack slot %d", index));
        }

        /**
         * Set SP to refer to last argument.
         */
        private void setSpToArgs() {
            // SP lands on position 0 of the reserved arguments, which becomes the callee's FP.
            asmWriter.emitADDI(SP, FP, -this.stackSlots * wordSize, "Set SP to last argument.");
        }

        /**
         * Set SP to top of the current stack frame.
         */
        private void restoreSp() {
            // Uses the symbolic frame size because the number is defined only after the whole body
            // has been generated.
            asmWriter.emitInsn(String.format("addi sp, fp, -%s", frameSizeSymbol()), "Set SP to stack frame top.");
        }

        /**
         * Return size of frame, in bytes, for current function, rounded up to a
         * 16-byte boundary.
         */
        int frameSize() {
            // Rounds the slot count up to a multiple of 4; with 4-byte words, 5 slots become 8
            // slots, or 32 bytes.
            return ((this.maxStackSlots + 3) & (~3)) * wordSize;
        }

        /**
         * Each analyze override routes one node kind to its emit method, and the returned register
         * becomes the dispatch result.
         */
        @Override
        public Object analyze(ExprStmt s) {
            return emitExprStmt(s);
        }

        @Override
        public Object analyze(NoneLiteral n) {
            return emitNoneLiteral(n);
        }

        @Override
        public Object analyze(IntegerLiteral i) {
            return emitIntegerLiteral(i);
        }

        @Override
        public Object analyze(BooleanLiteral b) {
            return emitBooleanLiteral(b);
        }

        @Override
        public Object analyze(StringLiteral s) {
            return emitStringLiteral(s);
        }

        @Override
        public Object analyze(CallExpr expr) {
            return emitCallExpr(expr);
        }

        @Override
        public Object analyze(ReturnStmt stmt) {
            return emitReturn(stmt);
        }

        @Override
        public Object analyze(MethodCallExpr expr) {
            return emitMethodCall(expr);
        }

        @Override
        public Object analyze(Identifier id) {
            return emitIdentifierLoad(id);
        }

        @Override
        public Object analyze(AssignStmt stmt) {
            return emitAssign(stmt);
        }

        @Override
        public Object analyze(MemberExpr e) {
            return emitMemberLoad(e);
        }

        @Override
        public Object analyze(BinaryExpr e) {
            return emitBinaryExpr(e);
        }

        @Override
        public Object analyze(UnaryExpr e) {
            return emitUnaryExpr(e);
        }

        @Override
        public Object analyze(IfExpr e) {
            return emitIfExpr(e);
        }

        @Override
        public Object analyze(IfStmt s) {
            return emitIfStmt(s);
        }

        @Override
        public Object analyze(ForStmt s) {
            return emitForStmt(s);
        }

        @Override
        public Object analyze(WhileStmt s) {
            return emitWhileStmt(s);
        }

        @Override
        public Object analyze(ListExpr e) {
            return emitListExpr(e);
        }

        @Override
        public Object analyze(IndexExpr e) {
            return emitIndexExpr(e);
        }

        /**
         * Performs AST analysis for assignment targets, assuming that a value is in
         * valueRegister.
         */
        private class AssignTargetAnalyzer extends AbstractNodeAnalyzer {
            /**
             * Register holding the right-hand value, set by emitAssign before each target is
             * dispatched.
             */
            private Register valueRegister;

            /**
             * Building a target emits no code; the stores happen in assignValue.
             */
            public AssignTarget identifierTarget(Identifier node) {
                return new IdentifierTarget(node);
            }

            public AssignTarget memberTarget(MemberExpr node) {
                return new MemberTarget(node);
            }

            public AssignTarget indexTarget(IndexExpr node) {
                // Strings cannot be assigned through indexing, so only list targets reach this
                // point.
                assert node.list.getInferredType().isListType()
                        : "Type checker ensures that index assign is only on list type";
                return new IndexTarget(node);
            }

            @Override
            public Object analyze(MemberExpr e) {
                return memberTarget(e);
            }

            @Override
            public Object analyze(IndexExpr e) {
                return indexTarget(e);
            }

            @Override
            public Object analyze(Identifier e) {
                return identifierTarget(e);
            }
        }

        /**
         * Encapsulates a target of an assignment.
         */
        private abstract class AssignTarget {
            /**
             * Store value (which has type valType) in the given register into this
             * assignment target.
             */
            abstract void assignValue(Register value, Type valType);
        }

        /**
         * Identifier assignment.
         */
        private class IdentifierTarget extends AssignTarget {

            /**
             * Identifier on left-hand side of assignment.
             */
            private Identifier target;

            /**
             * Target corresponding to IdentifierExpr ID.
             */
            IdentifierTarget(Identifier id) {
                this.target = id;
            }

            @Override
            void assignValue(Register value, Type valType) {
                // The value is boxed in its own register before the store, according to the
                // variable's declared type.
                convertForAssign(value, target.getInferredType(), valType);
                // store into variable
                emitVarAccess(target, value, true);
            }
        }

        /**
         * Stores into an object attribute. The object expression is evaluated at assignment time,
         * after the value has been computed.
         */
        private class MemberTarget extends AssignTarget {

            /**
             * Member on left-hand side of assignment.
             */
            private MemberExpr target;

            /**
             * Target corresponding to MemberExpr.
             */
            MemberTarget(MemberExpr node) {
                this.target = node;
            }

            @Override
            void assignValue(Register value, Type valType) {
                // The value is boxed first and then saved in a slot, because evaluating the object
                // may overwrite its register.
                convertForAssign(value, target.getInferredType(), valType);
                // save value to stack
                pushTemp(value);
                // 对象
                Register objectReg = (Register) dispatchExpr(target.object);
                // The object is moved out of A0 because the value is popped into A0 next.
                if (objectReg == A0) {
                    objectReg = A1;
                    asmWriter.emitMV(objectReg, A0, "Move object");
                }
                Register valueReg = A0;
                popTemp(valueReg);
                // The None check and the store both happen here, once both operands are in
                // registers.
                emitAttributeAccess(objectReg, target, valueReg, true);
            }

        }

        /**
         * Stores into a list element, with the value, the list and the index evaluated in that
         * order.
         */
        private class IndexTarget extends AssignTarget {

            /**
             * Index expression on left-hand side of assignment.
             */
            private IndexExpr target;

            IndexTarget(IndexExpr node) {
                this.target = node;
            }

            @Override
            void assignValue(Register value, Type valType) {
                convertForAssign(value, target.getInferredType(), valType);
                // save value to stack
                pushTemp(value);
                // The list is saved while the index is evaluated.
                Register listReg = (Register) dispatchExpr(target.list);
                pushTemp(listReg);
                Register indexReg = (Register) dispatchExpr(target.index);
                // Pops come out in reverse order: first the list, into a temporary free of the
                // index register, then the value, into a temporary free of both. This gives
                // emitIndexAccess three distinct registers.
                Register listObjReg = findFreeTemp(indexReg);
                popTemp(listObjReg);
                Register valueReg = findFreeTemp(listObjReg, indexReg);
                popTemp(valueReg);
                emitIndexAccess(listObjReg, indexReg, valueReg, true);
            }
        }

        /**
         * Emit an Node as a control-flow branch. The methods of this class
         * set fall-through and jump-target fields and generate branches accordingly.
         */
        private class BranchEmitter extends AbstractNodeAnalyzer {

            /**
             * 设置在生成分支代码时跳转目标的标签 {true, false}
             */
            protected Label trueLabel;
            /**
             * A null target means control falls through when the condition takes that outcome.
             */
            protected Label falseLabel;

            /**
             * 生成分支代码，其中如果满足 { node }，则跳转到 trueLabel，
             * 否则则跳转到 falseLabel
             * trueLabel 和 falseLabel 中至少有一个不为 null
             */
            Void emitBranch(Node node, Label trueLabel, Label falseLabel) {
                assert trueLabel != null || falseLabel != null;
                // The previous targets are saved and restored around the dispatch, so nested
                // conditions (not, and, or) can set their own targets without leaking them to the
                // caller.
                Label trueSave = this.trueLabel;
                Label falseSave = this.falseLabel;
                this.trueLabel = trueLabel;
                this.falseLabel = falseLabel;
                dispatchNode(node);
                this.trueLabel = trueSave;
                this.falseLabel = falseSave;
                return null;
            }

            /**
             * node 不是比较语句, 则代码将通过节点评估将值计算到一个寄存器中
             * 然后, 这个值的真伪将决定分支的方向
             */
            public Void branchOnValue(Node node) {
                // The condition is evaluated through the main emitter and tested against zero.
                // With a false target it branches on zero and then jumps to the true target if one
                // is also given. With only a true target it branches on nonzero. The other outcome
                // falls through.
                Register condReg = (Register) NodeEmitter.this.dispatchNode(node);
                if (falseLabel != null) {
                    asmWriter.emitBEQZ(condReg, falseLabel, "Branch on false.");
                    if (trueLabel != null) {
                        asmWriter.emitJ(trueLabel, null);
                    }
                } else if (trueLabel != null) {
                    asmWriter.emitBNEZ(condReg, trueLabel, "Branch on true.");
                    if (falseLabel != null) {
                        asmWriter.emitJ(falseLabel, null);
                    }
                }
                return null;
            }

            /**
             * 布尔常量将导致跳转到命中的目标
             * 这个分支可能出现在简单形式的
             * 所有代码中: if True: ...和if False: ...
             */
            public Void branchOnBool(BooleanLiteral literal) {
                // A constant condition needs no test: True jumps to the true target and False
                // jumps to the false target, if set. Otherwise nothing is emitted and control
                // falls through.
                if (literal.value) {// if True:
                    if (trueLabel != null) {
                        asmWriter.emitJ(trueLabel, "Branch on true.");
                    }
                }
                else {// if False:
                    if (falseLabel != null) {
                        asmWriter.emitJ(falseLabel, "Branch on false.");
                    }
                }
                return null;
            }

            /**
             * 仅当op为 not时才进行分析
             */
            public Void branchOnUnary(UnaryExpr node) {
                if ("not".equals(node.operator)) {
                    // not emits no code of its own; swapping the targets inverts the branch.
                    return emitBranch(node.operand, falseLabel, trueLabel);
                }
                return branchOnValue(node);
            }

            /**
             * 匹配二进制表达式, 如果表达式是 {<, >, <=, >=}比较表达式，
             * 则使用基于比较操作符的跳转指令。
             * 如果是{ "==", "!=" }表达式
             * 对于int对象和比较操作和bool对象的比较操作，
             * 基于比较操作符的跳转指令。否则，对操作符的结果进行评估，
             * 然后使用基于真实性的跳转指令。
             *
             */
            public Void branchOnBinary(BinaryExpr node) {
                switch (node.operator) {
                    case "<":
                    case ">":
                    case ">=":
                    case "<=":
                        return branchOnComparison(node);
                    case "==":
                    case "!=":
                        // Equality branches directly only for int and bool, whose values are
                        // compared as raw words; other operand types, such as str, go through
                        // branchOnValue.
                        Type operandType = node.left.getInferredType();

                        if (INT_TYPE.equals(operandType) || BOOL_TYPE.equals(operandType)) {
                            return branchOnComparison(node);
                        }
                        return branchOnValue(node);

                    // or: the left operand jumps to the true target when it is true. If the caller
                    // falls through on true, a fresh label is used instead and placed after the
                    // right operand's code. The right operand then branches with the caller's own
                    // targets.
                    case "or": {
                        Label doneLabel;
                        if (trueLabel == null) {
                            doneLabel = generateLocalLabel();
                        } else {
                            doneLabel = trueLabel;
                        }
                        emitBranch(node.left, doneLabel, null);

                        // This dispatchExpr belongs to BranchEmitter, so the right operand is
                        // emitted as branch code with the current targets rather than as a value.
                        dispatchExpr(node.right);// branch on the right operand
                        if (trueLabel == null) {
                            asmWriter.emitLocalLabel(doneLabel, null);
                        }
                        return null;
                    }
                    // and mirrors or: the left operand jumps to the false target when it is false,
                    // and the right operand decides the rest.
                    case "and": {
                        Label doneLabel;
                        if (falseLabel == null) {
                            doneLabel = generateLocalLabel();
                        } else {
                            doneLabel = falseLabel;
                        }

                        emitBranch(node.left, null, doneLabel);
                        dispatchExpr(node.right); // branch on the right operand
                        // jump target implied for all failure cases
                        if (falseLabel == null) {
                            asmWriter.emitLocalLabel(doneLabel, null);
                        }
                        return null;
                    }
                    // is compares the pointers directly with BEQ or BNE instead of first computing
                    // a 0 or 1 value.
                    case "is": {
                        Register left = (Register) NodeEmitter.this.dispatchExpr(node.left);
                        pushTemp(left);
                        Register right = (Register) NodeEmitter.this.dispatchExpr(node.right);
                        Register operandReg = right != T0 ? T0 : T1;
                        popTemp(operandReg);
                        if (trueLabel != null) {
                            asmWriter.emitBEQ(operandReg, right, trueLabel,
                                    "Branch if equal pointers");
                            if (falseLabel != null) {
                                asmWriter.emitJ(falseLabel, null);
                            }
                        } else {
                            asmWriter.emitBNE(operandReg, right, falseLabel,
                                    "Branch if unequal pointers");
                            if (trueLabel != null) {
                                asmWriter.emitJ(trueLabel, null);
                            }
                        }
                        return null;
                    }
                    default:
                        return branchOnValue(node);
                }
            }

            private Void branchOnComparison(BinaryExpr node) {
                Register left = (Register) NodeEmitter.this.dispatchExpr(node.left);
                pushTemp(left);
                Register right = (Register) NodeEmitter.this.dispatchExpr(node.right);

                // T0 is chosen unless the right operand already occupies it.
                Register operandReg = findFreeTemp(right);
                popTemp(operandReg);

                // With only a false target, the inverse comparison branches to it. For a > b, BGE
                // b, a jumps when b >= a, which is exactly when a > b is false.
                if (trueLabel == null) {
                    String comment = "Branch on not " + node.operator;
                    switch (node.operator) {
                        case "<":
                            asmWriter.emitBGE(operandReg, right, falseLabel, comment);
                            break;
                        case ">":
                            asmWriter.emitBGE(right, operandReg, falseLabel, comment);
                            break;
                        case ">=":
                            asmWriter.emitBLT(operandReg, right, falseLabel, comment);
                            break;
                        case "<=":
                            asmWriter.emitBLT(right, operandReg, falseLabel, comment);
                            break;
                        case "==":
                            asmWriter.emitBNE(operandReg, right, falseLabel, comment);
                            break;
                        case "!=":
                            asmWriter.emitBEQ(operandReg, right, falseLabel, comment);
                            break;
                        default:
                            break;
                    }
                } else {
                    // With a true target, the comparison itself branches to it, and an
                    // unconditional jump to the false target follows if one is set.
                    String comment = "Branch on " + node.operator;
                    switch (node.operator) {
                        case "<":
                            asmWriter.emitBLT(operandReg, right, trueLabel, comment);
                            break;
                        case ">":
                            asmWriter.emitBLT(right, operandReg, trueLabel, comment);
                            break;
                        case ">=":
                            asmWriter.emitBGE(operandReg, right, trueLabel, comment);
                            break;
                        case "<=":
                            asmWriter.emitBGE(right, operandReg, trueLabel, comment);
                            break;
                        case "==":
                            asmWriter.emitBEQ(operandReg, right, trueLabel, comment);
                            break;
                        case "!=":
                            asmWriter.emitBNE(operandReg, right, trueLabel, comment);
                            break;
                        default:
                            break;
                    }
                    if (falseLabel != null) {
                        asmWriter.emitJ(falseLabel, "Condition false");
                    }
                }
                return null;
            }

            @Override
            public Object defaultAction(Node node) {
                // Any node without its own branch rule is evaluated as a value and tested for
                // truth.
                return branchOnValue(node);
            }

            @Override
            public Object analyze(UnaryExpr node) {
                return branchOnUnary(node);
            }

            @Override
            public Object analyze(BooleanLiteral node) {
                return branchOnBool(node);
            }

            @Override
            public Object analyze(BinaryExpr node) {
                return branchOnBinary(node);
            }

        }
    }
}
