package de.vw.exam.server.bo.modelling.modelimporter.util;

import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;

import java.util.Collections;
import java.util.List;

/**
 * Daten zur Konvertierung eines Elements
 * 
 */
public class ConvertElementData {
    private final long elementId;
    private final short newElementKindImpl;
    private final int implAsImpl;

    /**
     * erzeugt ein Objekt und prüft dabei den {@link ElementKind}
     * @param elementId die ElementID
     * @param newElementKindImpl {@link ElementKind} als Ganzzahl
     * @param implAsImpl {@link ImplementationType} oder {@link ImplementationDiagramType} als Ganzzahl
     */
    public ConvertElementData(final long elementId, final int newElementKindImpl, final int implAsImpl) {
        // The constructor throws NullPointerException for an unknown ElementKind. implAsImpl is
        // not checked here, so getImplAs or getImplDgm can still throw later.
        this.elementId = elementId;
        // hat eigentlich ElementKind zu sein, wird für die Speicherung auf short castiert...
        this.newElementKindImpl = (short) newElementKindImpl;
        this.implAsImpl = implAsImpl;
        // Called only to fail early. The result is ignored.
        getNewElementKind();
    }

    /**
     * @return ElementID
     */
    public Long getElementId() {
        return Long.valueOf(this.elementId);
    }

    /**
     * @return 1-elementige Liste mit der ElementId als {@link java.lang.Long}
     */
    public List<Long> getElementIds() {
        return Collections.singletonList(getElementId());
    }

    /**
     * @return {@link ElementKind}, nie {@code null}
     */
    public ElementKind getNewElementKind() {
        // The lookup runs again on every call and is not cached.
        final ElementKind result = ElementKind.get(this.newElementKindImpl);
        if (result == null) {
            throw new NullPointerException("Not an ElementKind: " + this.newElementKindImpl);
        }
        return result;
    }

    /**
     * @return {@link ImplementationType}, nie {@code null}
     */
    public ImplementationType getImplAs() {
        // The same stored number is read as either type. Which getter applies is up to the caller.
        final ImplementationType result = ImplementationType.get(this.implAsImpl);
        if (result == null) {
            throw new NullPointerException("Not an ImplementationType: " + this.implAsImpl);
        }
        return result;
    }

    /**
     * @return {@link ImplementationDiagramType}, nie {@code null}
     */
    public ImplementationDiagramType getImplDgm() {
        final ImplementationDiagramType result = ImplementationDiagramType.get(this.implAsImpl);
        if (result == null) {
            throw new NullPointerException("Not an ImplementationDiagramType: " + this.implAsImpl);
        }
        return result;
    }
}
