package spatialindex.core;

/**
 * A data entry of an index, as handed to IVisitor.visitData.
 */
public interface IData {
}
