package jalridex.reference.semantic;

import jalridex.common.analysis.SymbolTable;
import jalridex.common.analysis.types.Type;
import jalridex.common.astnodes.Program;

public class SemanticAnalysis {
    /**
     * Collects declarations and performs type checking,
     * annotating nodes with static types.
     */
    public static Program perform(Program program) {
        // Called before any analyzer runs, so it applies to every error reported below.
        program.errors.suppressMultipleErrors();
        DeclarationAnalyzer declarationAnalyzer
            = new DeclarationAnalyzer(program.errors);
        // This fills the globals table and the function scopes. getGlobals, TypeHierarchy and
        // TypeChecker all read them, so it must run first.
        declarationAnalyzer.collectDeclarations(program);
        
        SymbolTable<Type> globals = declarationAnalyzer.getGlobals();

        // Construct the TypeHierarchy data structure.
        TypeHierarchy typeHierarchy = new TypeHierarchy(globals);

        // Check the type annotations
        new TypeAnnotationChecker(globals, program.errors).checkProgram(program);
        
        new ReturnPathChecker(program.errors).checkProgram(program);

        // TypeChecker only runs once declarations, annotations and return paths have passed.
        if (program.hasErrors()) {
            return program;
        }
        // Perform type checking

        new TypeChecker(declarationAnalyzer, typeHierarchy, program.errors).checkProgram(program);

        if (program.hasErrors()) {
            return program;
        }

        // Program is now error free.
        return program;
    }
}
