package unnamed;

/** A named constant: fold and hinge types, fold states, and the runtime's marker symbols (kind 3). */
public class FoldingType {
    public static final FoldingType FOLD = new FoldingType("FOLD", 0);
    public static final FoldingType HINGE = new FoldingType("HINGE", 0);
    public static final FoldingType FLAT = new FoldingType("FLAT", 0);
    public static final FoldingType HALF_OPENED = new FoldingType("HALF_OPENED", 0);

    public final String name;
    public final int kind;

    public FoldingType(String name, int kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String toString() {
        return kind == 3 ? "<" + name + ">" : name;
    }
}
