package jalridex.common.astnodes;

import jalridex.reference.AbstractNodeAnalyzer;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

/** Root of the AST classes.  Every node has a location and may carry
 *  the message of a semantic error reported on it.  Nodes are written
 *  and read as JSON, each with its class name under "kind". */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind")
@JsonSubTypes({
    // Each listed class is written under "kind" by its simple name; a node class left out here
    // cannot be read back.
    @JsonSubTypes.Type(Program.class), @JsonSubTypes.Type(CompilerError.class),
    @JsonSubTypes.Type(ClassDef.class), @JsonSubTypes.Type(FuncDef.class),
    @JsonSubTypes.Type(VarDef.class), @JsonSubTypes.Type(GlobalDecl.class),
    @JsonSubTypes.Type(NonLocalDecl.class), @JsonSubTypes.Type(TypedVar.class),
    @JsonSubTypes.Type(ClassType.class), @JsonSubTypes.Type(ListType.class),
    @JsonSubTypes.Type(ExprStmt.class), @JsonSubTypes.Type(AssignStmt.class),
    @JsonSubTypes.Type(IfStmt.class), @JsonSubTypes.Type(WhileStmt.class),
    @JsonSubTypes.Type(ForStmt.class), @JsonSubTypes.Type(ReturnStmt.class),
    @JsonSubTypes.Type(Identifier.class), @JsonSubTypes.Type(BinaryExpr.class),
    @JsonSubTypes.Type(UnaryExpr.class), @JsonSubTypes.Type(CallExpr.class),
    @JsonSubTypes.Type(MethodCallExpr.class), @JsonSubTypes.Type(MemberExpr.class),
    @JsonSubTypes.Type(IndexExpr.class), @JsonSubTypes.Type(ListExpr.class),
    @JsonSubTypes.Type(IfExpr.class), @JsonSubTypes.Type(IntegerLiteral.class),
    @JsonSubTypes.Type(BooleanLiteral.class), @JsonSubTypes.Type(StringLiteral.class),
    @JsonSubTypes.Type(NoneLiteral.class)
})
public abstract class Node {

    /** Reads and writes nodes through their fields and constructors. */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
        .addModule(new ParameterNamesModule())
        .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
        .visibility(PropertyAccessor.ALL, Visibility.NONE)
        .visibility(PropertyAccessor.FIELD, Visibility.ANY)
        .visibility(PropertyAccessor.CREATOR, Visibility.ANY)
        .defaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.NON_NULL))
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build();

    /** [line, column, end line, end column] of the source text. */
    private final int[] location;

    /** Message of the first semantic error reported here, or null. */
    private String errorMsg;

    /** A node at LOCATION. */
    public Node(int[] location) {
        // The array is kept as passed, not copied.
        this.location = location;
    }

    /** Returns [line, column, end line, end column]. */
    public int[] getLocation() {
        // Returns the stored array itself, so writing into it changes this node's location.
        return location;
    }

    /** Returns true once an error was reported on this node. */
    public boolean hasError() {
        // Though shaped as a getter, this is never written to JSON, because only fields are
        // auto-detected.
        return errorMsg != null;
    }

    /** Marks this node with error MESSAGE. */
    void setErrorMsg(String message) {
        // Package-private so that only classes in this package, such as Errors, can mark a node.
        errorMsg = message;
    }

    /** Returns ANALYZER's result on this node's own class. */
    public abstract <T> T dispatch(AbstractNodeAnalyzer<T> analyzer);

    /** Reads JSON text. */
    public static JsonNode readTree(String json) throws JsonProcessingException {
        // Throws JsonProcessingException on malformed text.
        return MAPPER.readTree(json);
    }

    /** Returns the node of class CLAZZ that JSON text describes. */
    public static <T> T fromJSON(String json, Class<T> clazz) throws JsonProcessingException {
        // Properties-based creators match JSON keys to constructor parameter names, which
        // ParameterNamesModule reads from class files; unknown keys are ignored.
        return MAPPER.readValue(json, clazz);
    }

    /** Returns the node of class CLAZZ that the JSON tree describes. */
    public static <T> T fromJSON(JsonNode json, Class<T> clazz) throws JsonProcessingException {
        return MAPPER.treeToValue(json, clazz);
    }

    /** Returns this tree as JSON. */
    @Override
    public String toString() {
        try {
            // Only fields are written, never getters, and null fields are left out; for example, a
            // bare return has no value key.
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            // Rethrown unchecked because toString cannot declare a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
