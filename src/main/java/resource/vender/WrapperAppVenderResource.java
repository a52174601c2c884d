/*
 * Exposes the stack's package name and one instance of its string resource class.
 */
package resource.vender;

import com.zaldatia.stack.R;

@SuppressWarnings("unused")
public class WrapperAppVenderResource
{
  public static final String APPLICATION_PACKAGE = "com.zaldatia.stack";

  public static R.string string = new R.string();
}
