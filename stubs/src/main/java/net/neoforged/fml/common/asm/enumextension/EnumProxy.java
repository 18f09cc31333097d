// Stand-in for FML's EnumProxy: the parameters of an enum constant a mod adds through enum extension.
// The host adds no constants at runtime: the stand-in enum declares the extended constant itself.
package net.neoforged.fml.common.asm.enumextension;

import java.util.List;

public final class EnumProxy<T extends Enum<T>> {
    private final Class<T> enumClass;
    private final List<Object> parameters;

    public EnumProxy(Class<T> enumClass, Object... parameters) {
        this.enumClass = enumClass;
        this.parameters = List.of(parameters);
    }

    public Class<T> getEnumClass() { return enumClass; }

    public Object getParameter(int idx) { return parameters.get(idx); }
}
