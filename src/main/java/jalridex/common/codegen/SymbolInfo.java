package jalridex.common.codegen;

/** What the code generator knows about a name: a class, a function or a variable. */
public abstract class SymbolInfo {
}
