/*
 * Gathers resource references for the app build in one place: its package name and authority, a
 * few menu and digit-field ids, and one instance of each generated R resource class. Static fields
 * of those classes can then be reached through these instances, for example string.someName.
 */
package resource.whitelabel.vender;

import com.landeto.app.R;

public class AppVenderResource
{
  public static final String APPLICATION_PACKAGE  = "com.landeto.app";
  public static final String ABSTRACT_AUTHORITY   = "com.landeto.app";
  /**
   * These ids come from com.moblink.app.R, while the imported R and APPLICATION_PACKAGE use
   * com.landeto.app.
   */
  public static final int    about                = com.moblink.app.R.id.about;
  public static final int    help                 = com.moblink.app.R.id.help;
  public static final int    item_clear_call_log  = com.moblink.app.R.id.item_clear_call_log;
  public static final int    item_clear_message_log  = com.moblink.app.R.id.item_clear_message_log;
  /**
   * Each digit id maps to an et_digit_ field, so digit_1 is R.id.et_digit_1 of that other package.
   */
  public static final int    digit_1  = com.moblink.app.R.id.et_digit_1;
  public static final int    digit_2  = com.moblink.app.R.id.et_digit_2;
  public static final int    digit_3  = com.moblink.app.R.id.et_digit_3;
  public static final int    digit_4  = com.moblink.app.R.id.et_digit_4;
  

  /**
   * The generated R nested classes hold static fields, so these instances serve only as handles
   * for reaching them through this class.
   */
  public static R.anim      anim       = new R.anim();
  public static R.string    string     = new R.string();
  public static R.drawable  drawable   = new R.drawable();
  public static R.layout    layout     = new R.layout();
  public static R.id	     id 	    = new R.id();
  public static R.array     array      = new R.array();
  public static R.xml       xml        = new R.xml();
  public static R.raw       raw        = new R.raw();
  public static R.attr      attr       = new R.attr();
  public static R.color     color      = new R.color();
  public static R.menu      menu       = new R.menu();
  public static R.style     style      = new R.style();
  public static R.styleable styleable  = new R.styleable();
  public static R.dimen     dimen      = new R.dimen();
  
}
