/*
 * A context of two or more elements, kept in insertion order by key. of() builds the union of two
 * contexts, where an element on the right replaces one under the same key on the left; a union of
 * one element is that element, and of none the empty context.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ContextSet implements CoroutineContext {
    public final Map<Object, Completion> elements;

    private ContextSet(Map<Object, Completion> elements) {
        this.elements = elements;
    }

    public static CoroutineContext of(CoroutineContext left, CoroutineContext right) {
        LinkedHashMap<Object, Completion> elements = new LinkedHashMap<>();
        Function2 add = (map, element) -> {
            Completion completion = (Completion) element;
            elements.put(completion.getKey(), completion);
            return map;
        };
        left.fold(elements, add);
        right.fold(elements, add);
        return collapse(elements);
    }

    private static CoroutineContext collapse(LinkedHashMap<Object, Completion> elements) {
        if (elements.isEmpty()) {
            return EmptyExecutionContext.INSTANCE;
        }
        if (elements.size() == 1) {
            return elements.values().iterator().next();
        }
        return new ContextSet(elements);
    }

    @Override
    public Object get(Object key) {
        return elements.get(key);
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        Object accumulator = initial;
        for (Completion element : elements.values()) {
            accumulator = operation.invoke(accumulator, element);
        }
        return accumulator;
    }

    @Override
    public CoroutineContext minusKey(Object key) {
        if (!elements.containsKey(key)) {
            return this;
        }
        LinkedHashMap<Object, Completion> rest = new LinkedHashMap<>(elements);
        rest.remove(key);
        return collapse(rest);
    }

    @Override
    public String toString() {
        return elements.values().toString();
    }
}
