/*
 * Default PageFactory, returning a newly constructed Page on every call.
 */
package tcc.webfw.page;

public class DefaultPageFactoryImpl implements PageFactory {

    public Page newPage() {
        return new Page();
    }
}
