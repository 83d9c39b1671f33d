// Stand-in for SORCER's sorcer.core.provider.ProviderDelegate: the host hands one to a provider's init; opaque here.
package sorcer.core.provider;

public class ProviderDelegate {
}
