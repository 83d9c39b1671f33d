// Stand-in for SORCER's sorcer.core.SorcerConstants, written from its callers in this project.
package sorcer.core;

/** SORCER's constants holder; no member of it is referenced by the providers. */
public interface SorcerConstants {
}
