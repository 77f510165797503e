/*
 * Supplies Page objects; DefaultPageFactoryImpl returns a new Page on each call.
 */
package tcc.webfw.page;

public interface  PageFactory {

    public Page newPage();
}
