package engineering.core;

/**
 * The engineering data formats; the providers implement it, no member of it
 * is referenced.
 */
public interface EngineeringDataFormats {
}
