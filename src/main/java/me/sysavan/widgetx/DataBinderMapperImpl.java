/*
 * Maps Android layout resource ids to data-binding classes, and maps tags and variable ids back to
 * their names. A static SparseIntArray turns each R.layout id into a dense internal id from 1 to
 * 127. getDataBinder reads the root view's tag, works out which block of fifty ids the internal id
 * falls in, and passes the call to one of three create methods. Each create method checks the tag
 * string and builds the matching binding class from the given component and view. getLayoutId and
 * convertBrIdToString answer the reverse questions from two nested static tables, and
 * collectDependencies names two further mappers. Static initializers fill every table once, and
 * the code here only reads them after that.
 */
package me.sysavan.widgetx;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.sysavan.widgetx.databinding.ActivityGuideIndexBindingImpl;
import me.sysavan.widgetx.databinding.ActivityQrBindingImpl;
import me.sysavan.widgetx.databinding.ActivitySimplePopupBindingImpl;
import me.sysavan.widgetx.databinding.ActivityWelcomeBindingImpl;
import me.sysavan.widgetx.databinding.BaseWidgetConfigureBindingImpl;
import me.sysavan.widgetx.databinding.DialogActionConfirmBindingImpl;
import me.sysavan.widgetx.databinding.DialogActivationCodeBindingImpl;
import me.sysavan.widgetx.databinding.DialogChangeNicknameBindingImpl;
import me.sysavan.widgetx.databinding.DialogChangePasswordBindingImpl;
import me.sysavan.widgetx.databinding.DialogChangePhoneNumberBindingImpl;
import me.sysavan.widgetx.databinding.DialogDeleteAccountBindingImpl;
import me.sysavan.widgetx.databinding.DialogDiscountPopupBindingImpl;
import me.sysavan.widgetx.databinding.DialogDoubleCheckBindingImpl;
import me.sysavan.widgetx.databinding.DialogFileShareBindingImpl;
import me.sysavan.widgetx.databinding.DialogForeverPremiumBindingImpl;
import me.sysavan.widgetx.databinding.DialogFragmentQuickVariableBindingImpl;
import me.sysavan.widgetx.databinding.DialogFragmentResourceSelectorBindingImpl;
import me.sysavan.widgetx.databinding.DialogFragmentSelectLocationBindingImpl;
import me.sysavan.widgetx.databinding.DialogPayTypeBindingImpl;
import me.sysavan.widgetx.databinding.DialogPolicyBindingImpl;
import me.sysavan.widgetx.databinding.DialogProgressElementEditBindingImpl;
import me.sysavan.widgetx.databinding.DialogTextEditBindingImpl;
import me.sysavan.widgetx.databinding.DialogTextElementEditBindingImpl;
import me.sysavan.widgetx.databinding.DialogTypefaceRenameBindingImpl;
import me.sysavan.widgetx.databinding.DialogValueEditBindingImpl;
import me.sysavan.widgetx.databinding.FragmentAboutBindingImpl;
import me.sysavan.widgetx.databinding.FragmentAccountBindingImpl;
import me.sysavan.widgetx.databinding.FragmentActionEditBindingImpl;
import me.sysavan.widgetx.databinding.FragmentAdjustWidgetBindingImpl;
import me.sysavan.widgetx.databinding.FragmentAdjustWidgetModeBindingImpl;
import me.sysavan.widgetx.databinding.FragmentAdvancedTextElementBindingImpl;
import me.sysavan.widgetx.databinding.FragmentAllTextBindingImpl;
import me.sysavan.widgetx.databinding.FragmentCarouselWidgetBindingImpl;
import me.sysavan.widgetx.databinding.FragmentCloundResourceBindingImpl;
import me.sysavan.widgetx.databinding.FragmentDialogAutomaticBindingImpl;
import me.sysavan.widgetx.databinding.FragmentDownloadPictureBindingImpl;
import me.sysavan.widgetx.databinding.FragmentEditPublisherBindingImpl;
import me.sysavan.widgetx.databinding.FragmentElementBackgroundBindingImpl;
import me.sysavan.widgetx.databinding.FragmentElementWidgetBindingImpl;
import me.sysavan.widgetx.databinding.FragmentElementWidgetOptionBindingImpl;
import me.sysavan.widgetx.databinding.FragmentExportPreviewBindingImpl;
import me.sysavan.widgetx.databinding.FragmentFakeIconWidgetAdjustBindingImpl;
import me.sysavan.widgetx.databinding.FragmentFakeIconWidgetBindingImpl;
import me.sysavan.widgetx.databinding.FragmentFeedbackBindingImpl;
import me.sysavan.widgetx.databinding.FragmentGifWidgetBindingImpl;
import me.sysavan.widgetx.databinding.FragmentGuideIndexBindingImpl;
import me.sysavan.widgetx.databinding.FragmentImageCropperBindingImpl;
import me.sysavan.widgetx.databinding.FragmentImageSelectorBindingImpl;
import me.sysavan.widgetx.databinding.FragmentImageViewBindingImpl;
import me.sysavan.widgetx.databinding.FragmentImageWidgetBindingImpl;
import me.sysavan.widgetx.databinding.FragmentImportKwgtResourceBindingImpl;
import me.sysavan.widgetx.databinding.FragmentIntentExplorerBindingImpl;
import me.sysavan.widgetx.databinding.FragmentLoginContainerBindingImpl;
import me.sysavan.widgetx.databinding.FragmentLoginNormalBindingImpl;
import me.sysavan.widgetx.databinding.FragmentLoginSmsBindingImpl;
import me.sysavan.widgetx.databinding.FragmentLongPictureWidgetBindingImpl;
import me.sysavan.widgetx.databinding.FragmentMainBindingImpl;
import me.sysavan.widgetx.databinding.FragmentMultiBlockBindingImpl;
import me.sysavan.widgetx.databinding.FragmentMusicControlSettingsBindingImpl;
import me.sysavan.widgetx.databinding.FragmentMusicImageBindingImpl;
import me.sysavan.widgetx.databinding.FragmentOriginImageViewBindingImpl;
import me.sysavan.widgetx.databinding.FragmentPictureElementOptionBindingImpl;
import me.sysavan.widgetx.databinding.FragmentPopupEditBindingImpl;
import me.sysavan.widgetx.databinding.FragmentPopupsBindingImpl;
import me.sysavan.widgetx.databinding.FragmentPremiumBindingImpl;
import me.sysavan.widgetx.databinding.FragmentPremiumInfoPageBindingImpl;
import me.sysavan.widgetx.databinding.FragmentPremiumOrLoginBindingImpl;
import me.sysavan.widgetx.databinding.FragmentProgressElementOptionBindingImpl;
import me.sysavan.widgetx.databinding.FragmentPromotionDetailBindingImpl;
import me.sysavan.widgetx.databinding.FragmentQuicklyExplorerBindingImpl;
import me.sysavan.widgetx.databinding.FragmentQuicklyNotInstalledBindingImpl;
import me.sysavan.widgetx.databinding.FragmentResourceBindingImpl;
import me.sysavan.widgetx.databinding.FragmentSelectActionBindingImpl;
import me.sysavan.widgetx.databinding.FragmentSettingsBindingImpl;
import me.sysavan.widgetx.databinding.FragmentSimpleShapeElementOptionBindingImpl;
import me.sysavan.widgetx.databinding.FragmentTextElementOptionBindingImpl;
import me.sysavan.widgetx.databinding.FragmentTextOriginBindingImpl;
import me.sysavan.widgetx.databinding.FragmentUploadResourceBindingImpl;
import me.sysavan.widgetx.databinding.FragmentUserInfoBindingImpl;
import me.sysavan.widgetx.databinding.FragmentWebResourceBindingImpl;
import me.sysavan.widgetx.databinding.FragmentWebViewBindingImpl;
import me.sysavan.widgetx.databinding.FragmentWelcomeBindingImpl;
import me.sysavan.widgetx.databinding.FragmentWidgetBindingImpl;
import me.sysavan.widgetx.databinding.FragmentWpgPreviewBindingImpl;
import me.sysavan.widgetx.databinding.LayoutBackgroundPanelBindingImpl;
import me.sysavan.widgetx.databinding.LayoutColorPickerBindingImpl;
import me.sysavan.widgetx.databinding.LayoutElementOptionsBindingImpl;
import me.sysavan.widgetx.databinding.LayoutEmptyBindingImpl;
import me.sysavan.widgetx.databinding.LayoutEmptyViewBindingImpl;
import me.sysavan.widgetx.databinding.LayoutProgressPanelBindingImpl;
import me.sysavan.widgetx.databinding.LayoutQuicklyIndexBindingImpl;
import me.sysavan.widgetx.databinding.LayoutRefLineBindingImpl;
import me.sysavan.widgetx.databinding.LayoutScoreBindingImpl;
import me.sysavan.widgetx.databinding.PopupElementsBindingImpl;
import me.sysavan.widgetx.databinding.PopupProgressPanelBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemActionBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemAddPopupBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemAddressNameBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemBannerBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemBtnVariableBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemDownloadModelBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemElementListItemBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemElementWidgetBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemFakeIconBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemFakeIconTextColorBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemFeedbackChannelBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemFontPreviewBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemGridImageBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemImageCardBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemImageDetailsBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemImageWidgetBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemKwgtImportBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemKwgtResourceBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemLabelBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemOpenSourceBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemPopupAppBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemPopupBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemPredefinedImageBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemPromotionBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemSelectorImageBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemTextCacheBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemTextOriginBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemTitleProgressBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemTypefaceBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemWidgetPreviewBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemWpgBindingImpl;
import me.sysavan.widgetx.databinding.RecyclerItemWpgPreviewImageBindingImpl;

/**
 * Each layout known here must appear in four places that agree with each other: a LAYOUT_
 * constant, a put into INTERNAL_LAYOUT_ID_LOOKUP, a case in the create method whose block holds
 * its internal id, and a tag entry in InnerLayoutIdLookup. If any one is missing, that layout gets
 * null or an IllegalArgumentException instead of a binding, or getLayoutId answers 0 for its tag.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Internal ids start at 1, which keeps them apart from the 0 that SparseIntArray.get returns for
   * a missing key; getDataBinder relies on this and sends only ids above 0 to the create methods.
   * This is the first id of the block 1 to 50, which createFirstGroupBinding handles.
   */
  public static final int LAYOUT_ACTIVITYGUIDEINDEX = 1;

  /**
   * Numbering follows the sorted order of the layout resource names: the activity_ layouts come
   * first, then base_, dialog_, fragment_, layout_, popup_ and recycler_item_. In this class an id
   * is used only to pick a switch case and a create method.
   */
  public static final int LAYOUT_ACTIVITYQR = 2;

  public static final int LAYOUT_ACTIVITYSIMPLEPOPUP = 3;

  public static final int LAYOUT_ACTIVITYWELCOME = 4;

  /**
   * base_widget_configure takes id 5, between the activity_ and dialog_ layouts, where its name
   * falls in sorted order. Inserting a new layout earlier in that order would shift every later
   * number, and could move an existing layout across a fifty-id block boundary, which would
   * require moving its case to another create method.
   */
  public static final int LAYOUT_BASEWIDGETCONFIGURE = 5;

  /**
   * The dialog_ layouts occupy ids 6 to 25, all inside the first block, so all of their cases sit
   * in createFirstGroupBinding.
   */
  public static final int LAYOUT_DIALOGACTIONCONFIRM = 6;

  public static final int LAYOUT_DIALOGACTIVATIONCODE = 7;

  public static final int LAYOUT_DIALOGCHANGENICKNAME = 8;

  public static final int LAYOUT_DIALOGCHANGEPASSWORD = 9;

  public static final int LAYOUT_DIALOGCHANGEPHONENUMBER = 10;

  public static final int LAYOUT_DIALOGDELETEACCOUNT = 11;

  public static final int LAYOUT_DIALOGDISCOUNTPOPUP = 12;

  public static final int LAYOUT_DIALOGDOUBLECHECK = 13;

  public static final int LAYOUT_DIALOGFILESHARE = 14;

  public static final int LAYOUT_DIALOGFOREVERPREMIUM = 15;

  /**
   * The dialog_fragment_ layouts sort with the other dialog_ names, so ids 16 to 18 sit in the
   * dialog range even though their binding classes begin with DialogFragment.
   */
  public static final int LAYOUT_DIALOGFRAGMENTQUICKVARIABLE = 16;

  public static final int LAYOUT_DIALOGFRAGMENTRESOURCESELECTOR = 17;

  public static final int LAYOUT_DIALOGFRAGMENTSELECTLOCATION = 18;

  public static final int LAYOUT_DIALOGPAYTYPE = 19;

  public static final int LAYOUT_DIALOGPOLICY = 20;

  public static final int LAYOUT_DIALOGPROGRESSELEMENTEDIT = 21;

  public static final int LAYOUT_DIALOGTEXTEDIT = 22;

  public static final int LAYOUT_DIALOGTEXTELEMENTEDIT = 23;

  public static final int LAYOUT_DIALOGTYPEFACERENAME = 24;

  public static final int LAYOUT_DIALOGVALUEEDIT = 25;

  /**
   * The fragment_ layouts run from 26 to 84 and so cross the block boundary at 50. Ids 26 to 50
   * are built by createFirstGroupBinding, and ids 51 to 84 by createSecondGroupBinding.
   */
  public static final int LAYOUT_FRAGMENTABOUT = 26;

  public static final int LAYOUT_FRAGMENTACCOUNT = 27;

  public static final int LAYOUT_FRAGMENTACTIONEDIT = 28;

  public static final int LAYOUT_FRAGMENTADJUSTWIDGET = 29;

  public static final int LAYOUT_FRAGMENTADJUSTWIDGETMODE = 30;

  public static final int LAYOUT_FRAGMENTADVANCEDTEXTELEMENT = 31;

  public static final int LAYOUT_FRAGMENTALLTEXT = 32;

  public static final int LAYOUT_FRAGMENTCAROUSELWIDGET = 33;

  /**
   * The spelling clound here matches the resource name, the tag literal, the tag key in
   * InnerLayoutIdLookup and the binding class. All of these must keep the same spelling, or the
   * exact tag comparison fails.
   */
  public static final int LAYOUT_FRAGMENTCLOUNDRESOURCE = 34;

  public static final int LAYOUT_FRAGMENTDIALOGAUTOMATIC = 35;

  public static final int LAYOUT_FRAGMENTDOWNLOADPICTURE = 36;

  public static final int LAYOUT_FRAGMENTEDITPUBLISHER = 37;

  public static final int LAYOUT_FRAGMENTELEMENTBACKGROUND = 38;

  public static final int LAYOUT_FRAGMENTELEMENTWIDGET = 39;

  public static final int LAYOUT_FRAGMENTELEMENTWIDGETOPTION = 40;

  public static final int LAYOUT_FRAGMENTEXPORTPREVIEW = 41;

  /**
   * fragment_fake_icon_widget (42) comes before fragment_fake_icon_widget_adjust (43) because a
   * name sorts before any longer name it is a prefix of. The import list orders the class names
   * the other way round, so the imports are no guide to the numbering.
   */
  public static final int LAYOUT_FRAGMENTFAKEICONWIDGET = 42;

  public static final int LAYOUT_FRAGMENTFAKEICONWIDGETADJUST = 43;

  public static final int LAYOUT_FRAGMENTFEEDBACK = 44;

  public static final int LAYOUT_FRAGMENTGIFWIDGET = 45;

  public static final int LAYOUT_FRAGMENTGUIDEINDEX = 46;

  public static final int LAYOUT_FRAGMENTIMAGECROPPER = 47;

  public static final int LAYOUT_FRAGMENTIMAGESELECTOR = 48;

  public static final int LAYOUT_FRAGMENTIMAGEVIEW = 49;

  /**
   * Last id of the first block: (50 - 1) / 50 = 0, so it is still sent to createFirstGroupBinding,
   * where it is the final case.
   */
  public static final int LAYOUT_FRAGMENTIMAGEWIDGET = 50;

  /**
   * First id of the second block: (51 - 1) / 50 = 1 sends it to createSecondGroupBinding. Its case
   * therefore lives there, not in the first create method.
   */
  public static final int LAYOUT_FRAGMENTIMPORTKWGTRESOURCE = 51;

  public static final int LAYOUT_FRAGMENTINTENTEXPLORER = 52;

  public static final int LAYOUT_FRAGMENTLOGINCONTAINER = 53;

  public static final int LAYOUT_FRAGMENTLOGINNORMAL = 54;

  public static final int LAYOUT_FRAGMENTLOGINSMS = 55;

  public static final int LAYOUT_FRAGMENTLONGPICTUREWIDGET = 56;

  public static final int LAYOUT_FRAGMENTMAIN = 57;

  public static final int LAYOUT_FRAGMENTMULTIBLOCK = 58;

  public static final int LAYOUT_FRAGMENTMUSICCONTROLSETTINGS = 59;

  public static final int LAYOUT_FRAGMENTMUSICIMAGE = 60;

  public static final int LAYOUT_FRAGMENTORIGINIMAGEVIEW = 61;

  public static final int LAYOUT_FRAGMENTPICTUREELEMENTOPTION = 62;

  public static final int LAYOUT_FRAGMENTPOPUPEDIT = 63;

  /**
   * fragment_popup_edit (63) sorts before fragment_popups (64) because the underscore sorts before
   * the letter s. The two have different tags and different binding classes.
   */
  public static final int LAYOUT_FRAGMENTPOPUPS = 64;

  public static final int LAYOUT_FRAGMENTPREMIUM = 65;

  public static final int LAYOUT_FRAGMENTPREMIUMINFOPAGE = 66;

  public static final int LAYOUT_FRAGMENTPREMIUMORLOGIN = 67;

  public static final int LAYOUT_FRAGMENTPROGRESSELEMENTOPTION = 68;

  public static final int LAYOUT_FRAGMENTPROMOTIONDETAIL = 69;

  public static final int LAYOUT_FRAGMENTQUICKLYEXPLORER = 70;

  public static final int LAYOUT_FRAGMENTQUICKLYNOTINSTALLED = 71;

  public static final int LAYOUT_FRAGMENTRESOURCE = 72;

  public static final int LAYOUT_FRAGMENTSELECTACTION = 73;

  public static final int LAYOUT_FRAGMENTSETTINGS = 74;

  public static final int LAYOUT_FRAGMENTSIMPLESHAPEELEMENTOPTION = 75;

  public static final int LAYOUT_FRAGMENTTEXTELEMENTOPTION = 76;

  public static final int LAYOUT_FRAGMENTTEXTORIGIN = 77;

  public static final int LAYOUT_FRAGMENTUPLOADRESOURCE = 78;

  public static final int LAYOUT_FRAGMENTUSERINFO = 79;

  public static final int LAYOUT_FRAGMENTWEBRESOURCE = 80;

  public static final int LAYOUT_FRAGMENTWEBVIEW = 81;

  /**
   * fragment_welcome (82) and activity_welcome (4) are separate entries with separate tags and
   * binding classes. The shared word in their names does not link them anywhere in this class.
   */
  public static final int LAYOUT_FRAGMENTWELCOME = 82;

  public static final int LAYOUT_FRAGMENTWIDGET = 83;

  /**
   * Last fragment_ id. Ids 82 to 84 all give (id - 1) / 50 = 1 and stay in the second block.
   */
  public static final int LAYOUT_FRAGMENTWPGPREVIEW = 84;

  /**
   * The layout_ prefix is part of the resource name, which is why these constants read
   * LAYOUT_LAYOUT.... Ids 85 to 93 cover them, and all of them fall in the second block, since (85
   * - 1) / 50 and (93 - 1) / 50 both equal 1.
   */
  public static final int LAYOUT_LAYOUTBACKGROUNDPANEL = 85;

  public static final int LAYOUT_LAYOUTCOLORPICKER = 86;

  public static final int LAYOUT_LAYOUTELEMENTOPTIONS = 87;

  /**
   * layout_empty (88) and layout_empty_view (89) are two distinct layouts. The tag check compares
   * whole strings, so a view tagged for one is rejected by the other's case rather than matched by
   * its prefix.
   */
  public static final int LAYOUT_LAYOUTEMPTY = 88;

  public static final int LAYOUT_LAYOUTEMPTYVIEW = 89;

  public static final int LAYOUT_LAYOUTPROGRESSPANEL = 90;

  public static final int LAYOUT_LAYOUTQUICKLYINDEX = 91;

  public static final int LAYOUT_LAYOUTREFLINE = 92;

  public static final int LAYOUT_LAYOUTSCORE = 93;

  /**
   * The two popup_ layouts, ids 94 and 95, follow layout_score and come before the recycler_item_
   * family in name order.
   */
  public static final int LAYOUT_POPUPELEMENTS = 94;

  public static final int LAYOUT_POPUPPROGRESSPANEL = 95;

  /**
   * The recycler_item_ layouts run from 96 to 127 and cross the second boundary. Ids 96 to 100
   * belong to createSecondGroupBinding, and ids 101 to 127 to createThirdGroupBinding.
   */
  public static final int LAYOUT_RECYCLERITEMACTION = 96;

  public static final int LAYOUT_RECYCLERITEMADDPOPUP = 97;

  public static final int LAYOUT_RECYCLERITEMADDRESSNAME = 98;

  public static final int LAYOUT_RECYCLERITEMBANNER = 99;

  /**
   * (100 - 1) / 50 = 1, because integer division rounds 99 / 50 = 1.98 down to 1. This last id of
   * the second block is therefore still sent to createSecondGroupBinding.
   */
  public static final int LAYOUT_RECYCLERITEMBTNVARIABLE = 100;

  /**
   * (101 - 1) / 50 = 2, which makes this the first id handled by createThirdGroupBinding.
   */
  public static final int LAYOUT_RECYCLERITEMDOWNLOADMODEL = 101;

  public static final int LAYOUT_RECYCLERITEMELEMENTLISTITEM = 102;

  public static final int LAYOUT_RECYCLERITEMELEMENTWIDGET = 103;

  public static final int LAYOUT_RECYCLERITEMFAKEICON = 104;

  public static final int LAYOUT_RECYCLERITEMFAKEICONTEXTCOLOR = 105;

  public static final int LAYOUT_RECYCLERITEMFEEDBACKCHANNEL = 106;

  public static final int LAYOUT_RECYCLERITEMFONTPREVIEW = 107;

  public static final int LAYOUT_RECYCLERITEMGRIDIMAGE = 108;

  public static final int LAYOUT_RECYCLERITEMIMAGECARD = 109;

  public static final int LAYOUT_RECYCLERITEMIMAGEDETAILS = 110;

  public static final int LAYOUT_RECYCLERITEMIMAGEWIDGET = 111;

  /**
   * The two kwgt entries, 112 and 113, are separate layouts, each with its own tag and binding
   * class.
   */
  public static final int LAYOUT_RECYCLERITEMKWGTIMPORT = 112;

  public static final int LAYOUT_RECYCLERITEMKWGTRESOURCE = 113;

  public static final int LAYOUT_RECYCLERITEMLABEL = 114;

  public static final int LAYOUT_RECYCLERITEMOPENSOURCE = 115;

  /**
   * recycler_item_popup gets 116 and recycler_item_popup_app gets 117 by name order, although the
   * import list puts RecyclerItemPopupAppBindingImpl first.
   */
  public static final int LAYOUT_RECYCLERITEMPOPUP = 116;

  public static final int LAYOUT_RECYCLERITEMPOPUPAPP = 117;

  public static final int LAYOUT_RECYCLERITEMPREDEFINEDIMAGE = 118;

  public static final int LAYOUT_RECYCLERITEMPROMOTION = 119;

  public static final int LAYOUT_RECYCLERITEMSELECTORIMAGE = 120;

  public static final int LAYOUT_RECYCLERITEMTEXTCACHE = 121;

  public static final int LAYOUT_RECYCLERITEMTEXTORIGIN = 122;

  public static final int LAYOUT_RECYCLERITEMTITLEPROGRESS = 123;

  public static final int LAYOUT_RECYCLERITEMTYPEFACE = 124;

  public static final int LAYOUT_RECYCLERITEMWIDGETPREVIEW = 125;

  /**
   * recycler_item_wpg (126) sorts just before recycler_item_wpg_preview_image (127), for the same
   * prefix reason as the fake icon pair.
   */
  public static final int LAYOUT_RECYCLERITEMWPG = 126;

  /**
   * Highest internal id: (127 - 1) / 50 = 2, the last group value the switch in getDataBinder
   * handles. An id of 151 or more would give group 3, which has no case, so getDataBinder would
   * return null for it. A layout numbered past 150 would need a new create method and a new case
   * in that switch.
   */
  public static final int LAYOUT_RECYCLERITEMWPGPREVIEWIMAGE = 127;

  /**
   * Keyed by R.layout id, with the internal id as the value. The 127 passed in is only an initial
   * capacity and the array grows if more pairs are put. Looking up an absent key returns 0, and
   * each reader in this class treats 0 as an unknown layout.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(127);

  static {
    // R.layout values come from R, not from this class, so the switch cases, which need the
    // constants 1 to 127, can reach a layout only through this table. If the same resource id were
    // put twice, SparseIntArray would keep only the later pair.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_guide_index, LAYOUT_ACTIVITYGUIDEINDEX);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_qr, LAYOUT_ACTIVITYQR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_simple_popup, LAYOUT_ACTIVITYSIMPLEPOPUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_welcome, LAYOUT_ACTIVITYWELCOME);
    // base_widget_configure is registered here like the others. Its internal id 5 later routes it
    // to createFirstGroupBinding.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.base_widget_configure, LAYOUT_BASEWIDGETCONFIGURE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_action_confirm, LAYOUT_DIALOGACTIONCONFIRM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_activation_code, LAYOUT_DIALOGACTIVATIONCODE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_change_nickname, LAYOUT_DIALOGCHANGENICKNAME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_change_password, LAYOUT_DIALOGCHANGEPASSWORD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_change_phone_number, LAYOUT_DIALOGCHANGEPHONENUMBER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_delete_account, LAYOUT_DIALOGDELETEACCOUNT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_discount_popup, LAYOUT_DIALOGDISCOUNTPOPUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_double_check, LAYOUT_DIALOGDOUBLECHECK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_file_share, LAYOUT_DIALOGFILESHARE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_forever_premium, LAYOUT_DIALOGFOREVERPREMIUM);
    // The three dialog_fragment_ entries are registered with ids 16 to 18, consistent with their
    // constants above.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_fragment_quick_variable, LAYOUT_DIALOGFRAGMENTQUICKVARIABLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_fragment_resource_selector, LAYOUT_DIALOGFRAGMENTRESOURCESELECTOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_fragment_select_location, LAYOUT_DIALOGFRAGMENTSELECTLOCATION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_pay_type, LAYOUT_DIALOGPAYTYPE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_policy, LAYOUT_DIALOGPOLICY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_progress_element_edit, LAYOUT_DIALOGPROGRESSELEMENTEDIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_text_edit, LAYOUT_DIALOGTEXTEDIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_text_element_edit, LAYOUT_DIALOGTEXTELEMENTEDIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_typeface_rename, LAYOUT_DIALOGTYPEFACERENAME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_value_edit, LAYOUT_DIALOGVALUEEDIT);
    // The first fragment_ registration. From here to fragment_image_widget, the puts map to ids
    // that createFirstGroupBinding handles.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_about, LAYOUT_FRAGMENTABOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_account, LAYOUT_FRAGMENTACCOUNT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_action_edit, LAYOUT_FRAGMENTACTIONEDIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_adjust_widget, LAYOUT_FRAGMENTADJUSTWIDGET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_adjust_widget_mode, LAYOUT_FRAGMENTADJUSTWIDGETMODE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_advanced_text_element, LAYOUT_FRAGMENTADVANCEDTEXTELEMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_all_text, LAYOUT_FRAGMENTALLTEXT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_carousel_widget, LAYOUT_FRAGMENTCAROUSELWIDGET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_clound_resource, LAYOUT_FRAGMENTCLOUNDRESOURCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_dialog_automatic, LAYOUT_FRAGMENTDIALOGAUTOMATIC);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_download_picture, LAYOUT_FRAGMENTDOWNLOADPICTURE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_edit_publisher, LAYOUT_FRAGMENTEDITPUBLISHER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_element_background, LAYOUT_FRAGMENTELEMENTBACKGROUND);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_element_widget, LAYOUT_FRAGMENTELEMENTWIDGET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_element_widget_option, LAYOUT_FRAGMENTELEMENTWIDGETOPTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_export_preview, LAYOUT_FRAGMENTEXPORTPREVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_fake_icon_widget, LAYOUT_FRAGMENTFAKEICONWIDGET);
    // fragment_fake_icon_widget_adjust maps to 43, the id just after its shorter-named sibling on
    // the line above.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_fake_icon_widget_adjust, LAYOUT_FRAGMENTFAKEICONWIDGETADJUST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_feedback, LAYOUT_FRAGMENTFEEDBACK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_gif_widget, LAYOUT_FRAGMENTGIFWIDGET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_guide_index, LAYOUT_FRAGMENTGUIDEINDEX);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_image_cropper, LAYOUT_FRAGMENTIMAGECROPPER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_image_selector, LAYOUT_FRAGMENTIMAGESELECTOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_image_view, LAYOUT_FRAGMENTIMAGEVIEW);
    // Last registration of the first block. fragment_image_widget maps to 50, and (50 - 1) / 50 =
    // 0.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_image_widget, LAYOUT_FRAGMENTIMAGEWIDGET);
    // First registration of the second block. fragment_import_kwgt_resource maps to 51, so
    // getDataBinder sends it to createSecondGroupBinding.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_import_kwgt_resource, LAYOUT_FRAGMENTIMPORTKWGTRESOURCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_intent_explorer, LAYOUT_FRAGMENTINTENTEXPLORER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_login_container, LAYOUT_FRAGMENTLOGINCONTAINER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_login_normal, LAYOUT_FRAGMENTLOGINNORMAL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_login_sms, LAYOUT_FRAGMENTLOGINSMS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_long_picture_widget, LAYOUT_FRAGMENTLONGPICTUREWIDGET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_main, LAYOUT_FRAGMENTMAIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_multi_block, LAYOUT_FRAGMENTMULTIBLOCK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_music_control_settings, LAYOUT_FRAGMENTMUSICCONTROLSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_music_image, LAYOUT_FRAGMENTMUSICIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_origin_image_view, LAYOUT_FRAGMENTORIGINIMAGEVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_picture_element_option, LAYOUT_FRAGMENTPICTUREELEMENTOPTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_popup_edit, LAYOUT_FRAGMENTPOPUPEDIT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_popups, LAYOUT_FRAGMENTPOPUPS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_premium, LAYOUT_FRAGMENTPREMIUM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_premium_info_page, LAYOUT_FRAGMENTPREMIUMINFOPAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_premium_or_login, LAYOUT_FRAGMENTPREMIUMORLOGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_progress_element_option, LAYOUT_FRAGMENTPROGRESSELEMENTOPTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_promotion_detail, LAYOUT_FRAGMENTPROMOTIONDETAIL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_quickly_explorer, LAYOUT_FRAGMENTQUICKLYEXPLORER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_quickly_not_installed, LAYOUT_FRAGMENTQUICKLYNOTINSTALLED);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_resource, LAYOUT_FRAGMENTRESOURCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_select_action, LAYOUT_FRAGMENTSELECTACTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_settings, LAYOUT_FRAGMENTSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_simple_shape_element_option, LAYOUT_FRAGMENTSIMPLESHAPEELEMENTOPTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_text_element_option, LAYOUT_FRAGMENTTEXTELEMENTOPTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_text_origin, LAYOUT_FRAGMENTTEXTORIGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_upload_resource, LAYOUT_FRAGMENTUPLOADRESOURCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_user_info, LAYOUT_FRAGMENTUSERINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_web_resource, LAYOUT_FRAGMENTWEBRESOURCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_web_view, LAYOUT_FRAGMENTWEBVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_welcome, LAYOUT_FRAGMENTWELCOME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_widget, LAYOUT_FRAGMENTWIDGET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_wpg_preview, LAYOUT_FRAGMENTWPGPREVIEW);
    // The layout_ family registers ids 85 to 93. Each value is a constant whose case sits in
    // createSecondGroupBinding.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_background_panel, LAYOUT_LAYOUTBACKGROUNDPANEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_color_picker, LAYOUT_LAYOUTCOLORPICKER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_element_options, LAYOUT_LAYOUTELEMENTOPTIONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_empty, LAYOUT_LAYOUTEMPTY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_empty_view, LAYOUT_LAYOUTEMPTYVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_progress_panel, LAYOUT_LAYOUTPROGRESSPANEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_quickly_index, LAYOUT_LAYOUTQUICKLYINDEX);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_ref_line, LAYOUT_LAYOUTREFLINE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_score, LAYOUT_LAYOUTSCORE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.popup_elements, LAYOUT_POPUPELEMENTS);
    // popup_progress_panel (95) and layout_progress_panel (90) are registered as distinct
    // resources with distinct internal ids.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.popup_progress_panel, LAYOUT_POPUPPROGRESSPANEL);
    // recycler_item_action maps to 96. It is the first recycler_item_ entry and still belongs to
    // the second block.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_action, LAYOUT_RECYCLERITEMACTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_add_popup, LAYOUT_RECYCLERITEMADDPOPUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_address_name, LAYOUT_RECYCLERITEMADDRESSNAME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_banner, LAYOUT_RECYCLERITEMBANNER);
    // Last registration of the second block. recycler_item_btn_variable maps to 100.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_btn_variable, LAYOUT_RECYCLERITEMBTNVARIABLE);
    // First registration of the third block. recycler_item_download_model maps to 101, which
    // createThirdGroupBinding handles.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_download_model, LAYOUT_RECYCLERITEMDOWNLOADMODEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_element_list_item, LAYOUT_RECYCLERITEMELEMENTLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_element_widget, LAYOUT_RECYCLERITEMELEMENTWIDGET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_fake_icon, LAYOUT_RECYCLERITEMFAKEICON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_fake_icon_text_color, LAYOUT_RECYCLERITEMFAKEICONTEXTCOLOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_feedback_channel, LAYOUT_RECYCLERITEMFEEDBACKCHANNEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_font_preview, LAYOUT_RECYCLERITEMFONTPREVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_grid_image, LAYOUT_RECYCLERITEMGRIDIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_image_card, LAYOUT_RECYCLERITEMIMAGECARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_image_details, LAYOUT_RECYCLERITEMIMAGEDETAILS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_image_widget, LAYOUT_RECYCLERITEMIMAGEWIDGET);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_kwgt_import, LAYOUT_RECYCLERITEMKWGTIMPORT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_kwgt_resource, LAYOUT_RECYCLERITEMKWGTRESOURCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_label, LAYOUT_RECYCLERITEMLABEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_open_source, LAYOUT_RECYCLERITEMOPENSOURCE);
    // recycler_item_popup is registered before recycler_item_popup_app, matching constants 116 and
    // 117.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_popup, LAYOUT_RECYCLERITEMPOPUP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_popup_app, LAYOUT_RECYCLERITEMPOPUPAPP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_predefined_image, LAYOUT_RECYCLERITEMPREDEFINEDIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_promotion, LAYOUT_RECYCLERITEMPROMOTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_selector_image, LAYOUT_RECYCLERITEMSELECTORIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_text_cache, LAYOUT_RECYCLERITEMTEXTCACHE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_text_origin, LAYOUT_RECYCLERITEMTEXTORIGIN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_title_progress, LAYOUT_RECYCLERITEMTITLEPROGRESS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_typeface, LAYOUT_RECYCLERITEMTYPEFACE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_widget_preview, LAYOUT_RECYCLERITEMWIDGETPREVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_wpg, LAYOUT_RECYCLERITEMWPG);
    // The final put gives 127 pairs in all, one for each LAYOUT_ constant, the same count as the
    // capacity hint.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recycler_item_wpg_preview_image, LAYOUT_RECYCLERITEMWPGPREVIEWIMAGE);
  }

  /**
   * Builds the binding for internal ids 1 to 50. getDataBinder guarantees that internalId came
   * from INTERNAL_LAYOUT_ID_LOOKUP and that tag is not null. Each case returns a new binding only
   * when the tag equals that layout's string, and any other tag throws. An id with no case here
   * returns null. The component and view go to the binding constructor unchanged.
   */
  public final ViewDataBinding createFirstGroupBinding(DataBindingComponent component, View view,
      int internalId, Object tag) {
    // Only ids 1 to 50 have cases here. Because getDataBinder picks the method by (id - 1) / 50, a
    // case for id 51 placed in this switch would never be reached.
    switch (internalId) {
      // Trace: a view from activity_guide_index, tagged "layout/activity_guide_index_0", arrives
      // with R.layout.activity_guide_index. The lookup yields 1, (1 - 1) / 50 = 0 selects this
      // method, and this case returns an ActivityGuideIndexBindingImpl.
      case LAYOUT_ACTIVITYGUIDEINDEX: {
        // The literal is the receiver of equals, so a tag that is not a String compares unequal,
        // because String.equals needs a String, and falls through to the throw. A null tag never
        // gets here because getDataBinder rejects it first.
        if ("layout/activity_guide_index_0".equals(tag)) {
          return new ActivityGuideIndexBindingImpl(component, view);
        }
        // The message joins in the received tag through string concatenation, which calls the
        // tag's toString, so the log shows the tag the view really carried.
        throw new IllegalArgumentException("The tag for activity_guide_index is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYQR: {
        if ("layout/activity_qr_0".equals(tag)) {
          return new ActivityQrBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_qr is invalid. Received: " + tag);
      }
      // Every case follows the same pattern. The layout id chosen the internal id and the tag
      // comes from the view, and both must name activity_simple_popup; a layout id and a tag from
      // different layouts lead to the exception below.
      case LAYOUT_ACTIVITYSIMPLEPOPUP: {
        if ("layout/activity_simple_popup_0".equals(tag)) {
          return new ActivitySimplePopupBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_simple_popup is invalid. Received: " + tag);
      }
      case LAYOUT_ACTIVITYWELCOME: {
        if ("layout/activity_welcome_0".equals(tag)) {
          return new ActivityWelcomeBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for activity_welcome is invalid. Received: " + tag);
      }
      // base_widget_configure follows the same check. Its tag keeps the resource name with its
      // underscores, while the binding class uses the camel-case form.
      case LAYOUT_BASEWIDGETCONFIGURE: {
        if ("layout/base_widget_configure_0".equals(tag)) {
          return new BaseWidgetConfigureBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for base_widget_configure is invalid. Received: " + tag);
      }
      // First dialog_ case. The dialog_ ids 6 to 25 are all built in this method.
      case LAYOUT_DIALOGACTIONCONFIRM: {
        if ("layout/dialog_action_confirm_0".equals(tag)) {
          return new DialogActionConfirmBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_action_confirm is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGACTIVATIONCODE: {
        if ("layout/dialog_activation_code_0".equals(tag)) {
          return new DialogActivationCodeBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_activation_code is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGCHANGENICKNAME: {
        if ("layout/dialog_change_nickname_0".equals(tag)) {
          return new DialogChangeNicknameBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_change_nickname is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGCHANGEPASSWORD: {
        if ("layout/dialog_change_password_0".equals(tag)) {
          return new DialogChangePasswordBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_change_password is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGCHANGEPHONENUMBER: {
        if ("layout/dialog_change_phone_number_0".equals(tag)) {
          return new DialogChangePhoneNumberBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_change_phone_number is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGDELETEACCOUNT: {
        if ("layout/dialog_delete_account_0".equals(tag)) {
          return new DialogDeleteAccountBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_delete_account is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGDISCOUNTPOPUP: {
        if ("layout/dialog_discount_popup_0".equals(tag)) {
          return new DialogDiscountPopupBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_discount_popup is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGDOUBLECHECK: {
        if ("layout/dialog_double_check_0".equals(tag)) {
          return new DialogDoubleCheckBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_double_check is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGFILESHARE: {
        if ("layout/dialog_file_share_0".equals(tag)) {
          return new DialogFileShareBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_file_share is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGFOREVERPREMIUM: {
        if ("layout/dialog_forever_premium_0".equals(tag)) {
          return new DialogForeverPremiumBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_forever_premium is invalid. Received: " + tag);
      }
      // The class name mirrors the resource name in camel case plus BindingImpl, so
      // dialog_fragment_quick_variable becomes DialogFragmentQuickVariableBindingImpl. The tag
      // keeps the name as written.
      case LAYOUT_DIALOGFRAGMENTQUICKVARIABLE: {
        if ("layout/dialog_fragment_quick_variable_0".equals(tag)) {
          return new DialogFragmentQuickVariableBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_fragment_quick_variable is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGFRAGMENTRESOURCESELECTOR: {
        if ("layout/dialog_fragment_resource_selector_0".equals(tag)) {
          return new DialogFragmentResourceSelectorBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_fragment_resource_selector is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGFRAGMENTSELECTLOCATION: {
        if ("layout/dialog_fragment_select_location_0".equals(tag)) {
          return new DialogFragmentSelectLocationBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_fragment_select_location is invalid. Received: " + tag);
      }
      // Like every case, a mismatching tag throws IllegalArgumentException rather than returning
      // null, so a wrong tag is reported at once instead of passing on as a missing binding.
      case LAYOUT_DIALOGPAYTYPE: {
        if ("layout/dialog_pay_type_0".equals(tag)) {
          return new DialogPayTypeBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_pay_type is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGPOLICY: {
        if ("layout/dialog_policy_0".equals(tag)) {
          return new DialogPolicyBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_policy is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGPROGRESSELEMENTEDIT: {
        if ("layout/dialog_progress_element_edit_0".equals(tag)) {
          return new DialogProgressElementEditBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_progress_element_edit is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGTEXTEDIT: {
        if ("layout/dialog_text_edit_0".equals(tag)) {
          return new DialogTextEditBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_text_edit is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGTEXTELEMENTEDIT: {
        if ("layout/dialog_text_element_edit_0".equals(tag)) {
          return new DialogTextElementEditBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_text_element_edit is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGTYPEFACERENAME: {
        if ("layout/dialog_typeface_rename_0".equals(tag)) {
          return new DialogTypefaceRenameBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_typeface_rename is invalid. Received: " + tag);
      }
      case LAYOUT_DIALOGVALUEEDIT: {
        if ("layout/dialog_value_edit_0".equals(tag)) {
          return new DialogValueEditBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for dialog_value_edit is invalid. Received: " + tag);
      }
      // First fragment_ case. The fragment_ family continues past id 50 into
      // createSecondGroupBinding.
      case LAYOUT_FRAGMENTABOUT: {
        if ("layout/fragment_about_0".equals(tag)) {
          return new FragmentAboutBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_about is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTACCOUNT: {
        if ("layout/fragment_account_0".equals(tag)) {
          return new FragmentAccountBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_account is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTACTIONEDIT: {
        if ("layout/fragment_action_edit_0".equals(tag)) {
          return new FragmentActionEditBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_action_edit is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTADJUSTWIDGET: {
        if ("layout/fragment_adjust_widget_0".equals(tag)) {
          return new FragmentAdjustWidgetBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_adjust_widget is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTADJUSTWIDGETMODE: {
        if ("layout/fragment_adjust_widget_mode_0".equals(tag)) {
          return new FragmentAdjustWidgetModeBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_adjust_widget_mode is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTADVANCEDTEXTELEMENT: {
        if ("layout/fragment_advanced_text_element_0".equals(tag)) {
          return new FragmentAdvancedTextElementBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_advanced_text_element is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTALLTEXT: {
        if ("layout/fragment_all_text_0".equals(tag)) {
          return new FragmentAllTextBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_all_text is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTCAROUSELWIDGET: {
        if ("layout/fragment_carousel_widget_0".equals(tag)) {
          return new FragmentCarouselWidgetBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_carousel_widget is invalid. Received: " + tag);
      }
      // The tag literal carries the same clound spelling as the resource and the key in
      // InnerLayoutIdLookup, so all three strings agree character for character.
      case LAYOUT_FRAGMENTCLOUNDRESOURCE: {
        if ("layout/fragment_clound_resource_0".equals(tag)) {
          return new FragmentCloundResourceBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_clound_resource is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTDIALOGAUTOMATIC: {
        if ("layout/fragment_dialog_automatic_0".equals(tag)) {
          return new FragmentDialogAutomaticBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_dialog_automatic is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTDOWNLOADPICTURE: {
        if ("layout/fragment_download_picture_0".equals(tag)) {
          return new FragmentDownloadPictureBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_download_picture is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTEDITPUBLISHER: {
        if ("layout/fragment_edit_publisher_0".equals(tag)) {
          return new FragmentEditPublisherBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_edit_publisher is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTELEMENTBACKGROUND: {
        if ("layout/fragment_element_background_0".equals(tag)) {
          return new FragmentElementBackgroundBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_element_background is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTELEMENTWIDGET: {
        if ("layout/fragment_element_widget_0".equals(tag)) {
          return new FragmentElementWidgetBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_element_widget is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTELEMENTWIDGETOPTION: {
        if ("layout/fragment_element_widget_option_0".equals(tag)) {
          return new FragmentElementWidgetOptionBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_element_widget_option is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTEXPORTPREVIEW: {
        if ("layout/fragment_export_preview_0".equals(tag)) {
          return new FragmentExportPreviewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_export_preview is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTFAKEICONWIDGET: {
        if ("layout/fragment_fake_icon_widget_0".equals(tag)) {
          return new FragmentFakeIconWidgetBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_fake_icon_widget is invalid. Received: " + tag);
      }
      // fragment_fake_icon_widget_adjust has its own tag. A view tagged for
      // fragment_fake_icon_widget reaching this case would throw, because equals compares the
      // whole string.
      case LAYOUT_FRAGMENTFAKEICONWIDGETADJUST: {
        if ("layout/fragment_fake_icon_widget_adjust_0".equals(tag)) {
          return new FragmentFakeIconWidgetAdjustBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_fake_icon_widget_adjust is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTFEEDBACK: {
        if ("layout/fragment_feedback_0".equals(tag)) {
          return new FragmentFeedbackBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_feedback is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTGIFWIDGET: {
        if ("layout/fragment_gif_widget_0".equals(tag)) {
          return new FragmentGifWidgetBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_gif_widget is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTGUIDEINDEX: {
        if ("layout/fragment_guide_index_0".equals(tag)) {
          return new FragmentGuideIndexBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_guide_index is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTIMAGECROPPER: {
        if ("layout/fragment_image_cropper_0".equals(tag)) {
          return new FragmentImageCropperBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_image_cropper is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTIMAGESELECTOR: {
        if ("layout/fragment_image_selector_0".equals(tag)) {
          return new FragmentImageSelectorBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_image_selector is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTIMAGEVIEW: {
        if ("layout/fragment_image_view_0".equals(tag)) {
          return new FragmentImageViewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_image_view is invalid. Received: " + tag);
      }
      // (50 - 1) / 50 = 0 keeps id 50 in this method. It is the last case this method can receive
      // from getDataBinder.
      case LAYOUT_FRAGMENTIMAGEWIDGET: {
        if ("layout/fragment_image_widget_0".equals(tag)) {
          return new FragmentImageWidgetBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_image_widget is invalid. Received: " + tag);
      }
    }
    // getDataBinder sends only ids 1 to 50 here, and each of them has a case, so those calls
    // either return a binding or throw. A direct call with any other id ends here with null.
    return null;
  }

  /**
   * Same contract as createFirstGroupBinding, for internal ids 51 to 100. An exact tag match
   * returns a new binding, any other tag throws IllegalArgumentException, and an id without a case
   * returns null. It covers the later fragment_ layouts, all layout_ and popup_ layouts and the
   * first five recycler_item_ ones.
   */
  public final ViewDataBinding createSecondGroupBinding(DataBindingComponent component, View view,
      int internalId, Object tag) {
    // Only ids 51 to 100 reach this switch through getDataBinder, and each of them has a case
    // below.
    switch (internalId) {
      // Trace: id 51 gives (51 - 1) / 50 = 1, so it lands here as the first case of this method.
      case LAYOUT_FRAGMENTIMPORTKWGTRESOURCE: {
        if ("layout/fragment_import_kwgt_resource_0".equals(tag)) {
          return new FragmentImportKwgtResourceBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_import_kwgt_resource is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTINTENTEXPLORER: {
        if ("layout/fragment_intent_explorer_0".equals(tag)) {
          return new FragmentIntentExplorerBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_intent_explorer is invalid. Received: " + tag);
      }
      // Each of the three login layouts has its own case, tag and binding class.
      case LAYOUT_FRAGMENTLOGINCONTAINER: {
        if ("layout/fragment_login_container_0".equals(tag)) {
          return new FragmentLoginContainerBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_login_container is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTLOGINNORMAL: {
        if ("layout/fragment_login_normal_0".equals(tag)) {
          return new FragmentLoginNormalBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_login_normal is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTLOGINSMS: {
        if ("layout/fragment_login_sms_0".equals(tag)) {
          return new FragmentLoginSmsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_login_sms is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTLONGPICTUREWIDGET: {
        if ("layout/fragment_long_picture_widget_0".equals(tag)) {
          return new FragmentLongPictureWidgetBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_long_picture_widget is invalid. Received: " + tag);
      }
      // Trace for fragment_main: getLayoutId("layout/fragment_main_0") returns
      // R.layout.fragment_main. Passing that to getDataBinder looks up 57, and (57 - 1) / 50 = 1
      // routes the call here. With the same tag on the view, this case returns a
      // FragmentMainBindingImpl.
      case LAYOUT_FRAGMENTMAIN: {
        if ("layout/fragment_main_0".equals(tag)) {
          return new FragmentMainBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_main is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTMULTIBLOCK: {
        if ("layout/fragment_multi_block_0".equals(tag)) {
          return new FragmentMultiBlockBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_multi_block is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTMUSICCONTROLSETTINGS: {
        if ("layout/fragment_music_control_settings_0".equals(tag)) {
          return new FragmentMusicControlSettingsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_music_control_settings is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTMUSICIMAGE: {
        if ("layout/fragment_music_image_0".equals(tag)) {
          return new FragmentMusicImageBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_music_image is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTORIGINIMAGEVIEW: {
        if ("layout/fragment_origin_image_view_0".equals(tag)) {
          return new FragmentOriginImageViewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_origin_image_view is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTPICTUREELEMENTOPTION: {
        if ("layout/fragment_picture_element_option_0".equals(tag)) {
          return new FragmentPictureElementOptionBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_picture_element_option is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTPOPUPEDIT: {
        if ("layout/fragment_popup_edit_0".equals(tag)) {
          return new FragmentPopupEditBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_popup_edit is invalid. Received: " + tag);
      }
      // fragment_popups and fragment_popup_edit have tags that differ before the _0 suffix. Only
      // an exact match is accepted, so neither satisfies the other's case.
      case LAYOUT_FRAGMENTPOPUPS: {
        if ("layout/fragment_popups_0".equals(tag)) {
          return new FragmentPopupsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_popups is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTPREMIUM: {
        if ("layout/fragment_premium_0".equals(tag)) {
          return new FragmentPremiumBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_premium is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTPREMIUMINFOPAGE: {
        if ("layout/fragment_premium_info_page_0".equals(tag)) {
          return new FragmentPremiumInfoPageBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_premium_info_page is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTPREMIUMORLOGIN: {
        if ("layout/fragment_premium_or_login_0".equals(tag)) {
          return new FragmentPremiumOrLoginBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_premium_or_login is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTPROGRESSELEMENTOPTION: {
        if ("layout/fragment_progress_element_option_0".equals(tag)) {
          return new FragmentProgressElementOptionBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_progress_element_option is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTPROMOTIONDETAIL: {
        if ("layout/fragment_promotion_detail_0".equals(tag)) {
          return new FragmentPromotionDetailBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_promotion_detail is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTQUICKLYEXPLORER: {
        if ("layout/fragment_quickly_explorer_0".equals(tag)) {
          return new FragmentQuicklyExplorerBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_quickly_explorer is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTQUICKLYNOTINSTALLED: {
        if ("layout/fragment_quickly_not_installed_0".equals(tag)) {
          return new FragmentQuicklyNotInstalledBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_quickly_not_installed is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTRESOURCE: {
        if ("layout/fragment_resource_0".equals(tag)) {
          return new FragmentResourceBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_resource is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTSELECTACTION: {
        if ("layout/fragment_select_action_0".equals(tag)) {
          return new FragmentSelectActionBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_select_action is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTSETTINGS: {
        if ("layout/fragment_settings_0".equals(tag)) {
          return new FragmentSettingsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_settings is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTSIMPLESHAPEELEMENTOPTION: {
        if ("layout/fragment_simple_shape_element_option_0".equals(tag)) {
          return new FragmentSimpleShapeElementOptionBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_simple_shape_element_option is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTTEXTELEMENTOPTION: {
        if ("layout/fragment_text_element_option_0".equals(tag)) {
          return new FragmentTextElementOptionBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_text_element_option is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTTEXTORIGIN: {
        if ("layout/fragment_text_origin_0".equals(tag)) {
          return new FragmentTextOriginBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_text_origin is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTUPLOADRESOURCE: {
        if ("layout/fragment_upload_resource_0".equals(tag)) {
          return new FragmentUploadResourceBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_upload_resource is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTUSERINFO: {
        if ("layout/fragment_user_info_0".equals(tag)) {
          return new FragmentUserInfoBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_user_info is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTWEBRESOURCE: {
        if ("layout/fragment_web_resource_0".equals(tag)) {
          return new FragmentWebResourceBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_web_resource is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTWEBVIEW: {
        if ("layout/fragment_web_view_0".equals(tag)) {
          return new FragmentWebViewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_web_view is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTWELCOME: {
        if ("layout/fragment_welcome_0".equals(tag)) {
          return new FragmentWelcomeBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_welcome is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTWIDGET: {
        if ("layout/fragment_widget_0".equals(tag)) {
          return new FragmentWidgetBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_widget is invalid. Received: " + tag);
      }
      case LAYOUT_FRAGMENTWPGPREVIEW: {
        if ("layout/fragment_wpg_preview_0".equals(tag)) {
          return new FragmentWpgPreviewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for fragment_wpg_preview is invalid. Received: " + tag);
      }
      // First layout_ case. The doubled word in LAYOUT_LAYOUTBACKGROUNDPANEL comes from the
      // resource name layout_background_panel.
      case LAYOUT_LAYOUTBACKGROUNDPANEL: {
        if ("layout/layout_background_panel_0".equals(tag)) {
          return new LayoutBackgroundPanelBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_background_panel is invalid. Received: " + tag);
      }
      case LAYOUT_LAYOUTCOLORPICKER: {
        if ("layout/layout_color_picker_0".equals(tag)) {
          return new LayoutColorPickerBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_color_picker is invalid. Received: " + tag);
      }
      case LAYOUT_LAYOUTELEMENTOPTIONS: {
        if ("layout/layout_element_options_0".equals(tag)) {
          return new LayoutElementOptionsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_element_options is invalid. Received: " + tag);
      }
      case LAYOUT_LAYOUTEMPTY: {
        if ("layout/layout_empty_0".equals(tag)) {
          return new LayoutEmptyBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_empty is invalid. Received: " + tag);
      }
      // layout_empty_view's tag begins with the same text as layout_empty's tag but ends
      // differently. Because equals compares whole strings, each case accepts only its own tag.
      case LAYOUT_LAYOUTEMPTYVIEW: {
        if ("layout/layout_empty_view_0".equals(tag)) {
          return new LayoutEmptyViewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_empty_view is invalid. Received: " + tag);
      }
      case LAYOUT_LAYOUTPROGRESSPANEL: {
        if ("layout/layout_progress_panel_0".equals(tag)) {
          return new LayoutProgressPanelBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_progress_panel is invalid. Received: " + tag);
      }
      case LAYOUT_LAYOUTQUICKLYINDEX: {
        if ("layout/layout_quickly_index_0".equals(tag)) {
          return new LayoutQuicklyIndexBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_quickly_index is invalid. Received: " + tag);
      }
      case LAYOUT_LAYOUTREFLINE: {
        if ("layout/layout_ref_line_0".equals(tag)) {
          return new LayoutRefLineBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_ref_line is invalid. Received: " + tag);
      }
      case LAYOUT_LAYOUTSCORE: {
        if ("layout/layout_score_0".equals(tag)) {
          return new LayoutScoreBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for layout_score is invalid. Received: " + tag);
      }
      case LAYOUT_POPUPELEMENTS: {
        if ("layout/popup_elements_0".equals(tag)) {
          return new PopupElementsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for popup_elements is invalid. Received: " + tag);
      }
      // popup_progress_panel and layout_progress_panel are separate layouts with separate binding
      // classes, PopupProgressPanelBindingImpl and LayoutProgressPanelBindingImpl, and neither tag
      // is accepted by the other's case.
      case LAYOUT_POPUPPROGRESSPANEL: {
        if ("layout/popup_progress_panel_0".equals(tag)) {
          return new PopupProgressPanelBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for popup_progress_panel is invalid. Received: " + tag);
      }
      // First recycler_item_ case. Ids 96 to 100 of that family are built here and the rest, from
      // 101 on, in createThirdGroupBinding, so the family is split across two methods.
      case LAYOUT_RECYCLERITEMACTION: {
        if ("layout/recycler_item_action_0".equals(tag)) {
          return new RecyclerItemActionBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_action is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMADDPOPUP: {
        if ("layout/recycler_item_add_popup_0".equals(tag)) {
          return new RecyclerItemAddPopupBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_add_popup is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMADDRESSNAME: {
        if ("layout/recycler_item_address_name_0".equals(tag)) {
          return new RecyclerItemAddressNameBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_address_name is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMBANNER: {
        if ("layout/recycler_item_banner_0".equals(tag)) {
          return new RecyclerItemBannerBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_banner is invalid. Received: " + tag);
      }
      // (100 - 1) / 50 = 1, so id 100 is the last case this method receives.
      case LAYOUT_RECYCLERITEMBTNVARIABLE: {
        if ("layout/recycler_item_btn_variable_0".equals(tag)) {
          return new RecyclerItemBtnVariableBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_btn_variable is invalid. Received: " + tag);
      }
    }
    // As in the first method, ids 51 to 100 from getDataBinder never get here. Only a direct call
    // with an id outside that range returns null.
    return null;
  }

  /**
   * Same contract, for internal ids 101 to 127, all recycler_item_ layouts. Since 127 is the
   * highest id, this switch has 27 cases rather than fifty. A layout sorting after
   * recycler_item_wpg_preview_image would take 128 and would still belong here, up to id 150.
   */
  public final ViewDataBinding createThirdGroupBinding(DataBindingComponent component, View view,
      int internalId, Object tag) {
    switch (internalId) {
      // Trace: id 101 gives (101 - 1) / 50 = 2, so getDataBinder routes it to this method as its
      // first case.
      case LAYOUT_RECYCLERITEMDOWNLOADMODEL: {
        if ("layout/recycler_item_download_model_0".equals(tag)) {
          return new RecyclerItemDownloadModelBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_download_model is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMELEMENTLISTITEM: {
        if ("layout/recycler_item_element_list_item_0".equals(tag)) {
          return new RecyclerItemElementListItemBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_element_list_item is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMELEMENTWIDGET: {
        if ("layout/recycler_item_element_widget_0".equals(tag)) {
          return new RecyclerItemElementWidgetBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_element_widget is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMFAKEICON: {
        if ("layout/recycler_item_fake_icon_0".equals(tag)) {
          return new RecyclerItemFakeIconBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_fake_icon is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMFAKEICONTEXTCOLOR: {
        if ("layout/recycler_item_fake_icon_text_color_0".equals(tag)) {
          return new RecyclerItemFakeIconTextColorBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_fake_icon_text_color is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMFEEDBACKCHANNEL: {
        if ("layout/recycler_item_feedback_channel_0".equals(tag)) {
          return new RecyclerItemFeedbackChannelBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_feedback_channel is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMFONTPREVIEW: {
        if ("layout/recycler_item_font_preview_0".equals(tag)) {
          return new RecyclerItemFontPreviewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_font_preview is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMGRIDIMAGE: {
        if ("layout/recycler_item_grid_image_0".equals(tag)) {
          return new RecyclerItemGridImageBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_grid_image is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMIMAGECARD: {
        if ("layout/recycler_item_image_card_0".equals(tag)) {
          return new RecyclerItemImageCardBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_image_card is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMIMAGEDETAILS: {
        if ("layout/recycler_item_image_details_0".equals(tag)) {
          return new RecyclerItemImageDetailsBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_image_details is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMIMAGEWIDGET: {
        if ("layout/recycler_item_image_widget_0".equals(tag)) {
          return new RecyclerItemImageWidgetBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_image_widget is invalid. Received: " + tag);
      }
      // recycler_item_kwgt_import and recycler_item_kwgt_resource are checked in separate cases,
      // each against its own tag.
      case LAYOUT_RECYCLERITEMKWGTIMPORT: {
        if ("layout/recycler_item_kwgt_import_0".equals(tag)) {
          return new RecyclerItemKwgtImportBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_kwgt_import is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMKWGTRESOURCE: {
        if ("layout/recycler_item_kwgt_resource_0".equals(tag)) {
          return new RecyclerItemKwgtResourceBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_kwgt_resource is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMLABEL: {
        if ("layout/recycler_item_label_0".equals(tag)) {
          return new RecyclerItemLabelBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_label is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMOPENSOURCE: {
        if ("layout/recycler_item_open_source_0".equals(tag)) {
          return new RecyclerItemOpenSourceBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_open_source is invalid. Received: " + tag);
      }
      // recycler_item_popup (116) is matched only by its exact tag. recycler_item_popup_app's tag
      // is longer and fails this comparison.
      case LAYOUT_RECYCLERITEMPOPUP: {
        if ("layout/recycler_item_popup_0".equals(tag)) {
          return new RecyclerItemPopupBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_popup is invalid. Received: " + tag);
      }
      // recycler_item_popup_app (117) comes right after recycler_item_popup in both the numbering
      // and the case order.
      case LAYOUT_RECYCLERITEMPOPUPAPP: {
        if ("layout/recycler_item_popup_app_0".equals(tag)) {
          return new RecyclerItemPopupAppBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_popup_app is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMPREDEFINEDIMAGE: {
        if ("layout/recycler_item_predefined_image_0".equals(tag)) {
          return new RecyclerItemPredefinedImageBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_predefined_image is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMPROMOTION: {
        if ("layout/recycler_item_promotion_0".equals(tag)) {
          return new RecyclerItemPromotionBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_promotion is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMSELECTORIMAGE: {
        if ("layout/recycler_item_selector_image_0".equals(tag)) {
          return new RecyclerItemSelectorImageBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_selector_image is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMTEXTCACHE: {
        if ("layout/recycler_item_text_cache_0".equals(tag)) {
          return new RecyclerItemTextCacheBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_text_cache is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMTEXTORIGIN: {
        if ("layout/recycler_item_text_origin_0".equals(tag)) {
          return new RecyclerItemTextOriginBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_text_origin is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMTITLEPROGRESS: {
        if ("layout/recycler_item_title_progress_0".equals(tag)) {
          return new RecyclerItemTitleProgressBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_title_progress is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMTYPEFACE: {
        if ("layout/recycler_item_typeface_0".equals(tag)) {
          return new RecyclerItemTypefaceBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_typeface is invalid. Received: " + tag);
      }
      case LAYOUT_RECYCLERITEMWIDGETPREVIEW: {
        if ("layout/recycler_item_widget_preview_0".equals(tag)) {
          return new RecyclerItemWidgetPreviewBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_widget_preview is invalid. Received: " + tag);
      }
      // recycler_item_wpg's tag ends right after wpg plus _0, so a view tagged for
      // recycler_item_wpg_preview_image cannot match it.
      case LAYOUT_RECYCLERITEMWPG: {
        if ("layout/recycler_item_wpg_0".equals(tag)) {
          return new RecyclerItemWpgBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_wpg is invalid. Received: " + tag);
      }
      // Last case overall. (127 - 1) / 50 = 2, and no internal id is higher.
      case LAYOUT_RECYCLERITEMWPGPREVIEWIMAGE: {
        if ("layout/recycler_item_wpg_preview_image_0".equals(tag)) {
          return new RecyclerItemWpgPreviewImageBindingImpl(component, view);
        }
        throw new IllegalArgumentException("The tag for recycler_item_wpg_preview_image is invalid. Received: " + tag);
      }
    }
    // Only a direct call with an id outside 101 to 127 ends here, because every id from 101 to 127
    // has a case above.
    return null;
  }

  /**
   * Entry point for a single root view: translate the resource id, require a tag, then dispatch by
   * block. It returns null for a layout id not in INTERNAL_LAYOUT_ID_LOOKUP. Each successful call
   * constructs a new binding object; none is cached here.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // 0 here means the layout id is not one of the 127 known layouts, because SparseIntArray.get
    // returns 0 for a missing key and no internal id is 0.
    int internalId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Unknown ids skip the tag check entirely, so a view with no tag is an error only for layouts
    // registered in this class.
    if (internalId > 0) {
      // The tag is read from the view passed in, so that view must be the one carrying the
      // layout/<name>_0 tag that the cases compare against.
      Object tag = view.getTag();
      if (tag == null) {
        // A missing tag fails here with a RuntimeException. A wrong tag fails later with the
        // cases' IllegalArgumentException, so the two failures differ in type and message.
        throw new RuntimeException("view must have a tag");
      }
      // layouts are split into groups of 50 internal ids
      int group = (internalId - 1) / 50;
      // The blocks work out as: ids 1 to 50 give 0, 51 to 100 give 1, and 101 to 127 give 2. For
      // example, 88 gives 87 / 50 = 1 and goes to the second method. Each create method has cases
      // only for its own block.
      switch(group) {
        case 0:  {
          return createFirstGroupBinding(component, view, internalId, tag);
        }
        case 1:  {
          return createSecondGroupBinding(component, view, internalId, tag);
        }
        // Group 2 is the highest value this switch handles. Any higher group falls out of the
        // switch to the final return null.
        case 2:  {
          return createThirdGroupBinding(component, view, internalId, tag);
        }
      }
    }
    // Reached for unknown layout ids and for any group number without a case, so callers must
    // handle a null result.
    return null;
  }

  /**
   * Multi-view variant. This class builds no bindings from several root views, so the method
   * always returns null. Its only effect is to throw when a known layout's first view has no tag.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // The conditions are checked left to right, so a null or empty array returns null before
    // views[0] is read. An unknown layout id likewise skips reading any tag. Only the first view's
    // tag is examined.
    if (views != null && views.length != 0 && INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0
        && views[0].getTag() == null) {
      // Uses the same message as the single-view check in getDataBinder, so both entry points
      // report a missing tag the same way.
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  /**
   * Reverse lookup from a view tag string to the R.layout id, the value getDataBinder expects as
   * layoutId. Example: "layout/dialog_policy_0" yields R.layout.dialog_policy. A tag without the
   * _0 suffix, or a tag for a layout not listed, yields 0.
   */
  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same answer as an unknown tag, so callers need to test for only
    // one value.
    if (tag == null) {
      return 0;
    }
    // The boxed Integer is null for an absent key, and unboxing it directly would throw
    // NullPointerException, so the next line turns null into 0 first.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Maps a binding variable id to its name using InnerBrLookup. Ids 0 to 7 have names, and any
   * other id gives null because SparseArray.get returns null for a missing key. Unlike
   * getLayoutId, this method has no default value.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Returns a new list on each call, holding two mappers: the library's base adapters mapper first
   * and the me.sysavan.base one second. Because the list is built fresh, a caller changing it does
   * not affect later calls.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // A capacity of 2 matches the two adds below. Adding another dependency needs only another
    // add, because the list grows past the hint.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    // The name is fully qualified because this class has the same simple name,
    // DataBinderMapperImpl, and an import would clash with it.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    // Mapper for the me.sysavan.base package. It is listed after the library mapper.
    result.add(new me.sysavan.base.DataBinderMapperImpl());
    return result;
  }

  /**
   * Table of binding variable names indexed by their integer id, read by convertBrIdToString. The
   * ids run from 0 to 7 without gaps, and after the _all entry at 0 the names are in alphabetical
   * order.
   */
  public static class InnerBrLookup {
    /**
     * A capacity of 8 fits exactly the eight entries below. An id outside 0 to 7 has no entry and
     * reads as null.
     */
    public static final SparseArray<String> sKeys = new SparseArray<String>(8);

    static {
      // Id 0 is named _all, and convertBrIdToString returns that name for 0 like any other entry.
      sKeys.put(0, "_all");
      sKeys.put(1, "controller");
      sKeys.put(2, "flipper");
      sKeys.put(3, "hasPassword");
      sKeys.put(4, "isRegister");
      sKeys.put(5, "preload");
      // uri (6) and uris (7) are separate variables. The keys are the integer ids, so the similar
      // names do not collide.
      sKeys.put(6, "uri");
      sKeys.put(7, "uris");
    }
  }

  /**
   * Maps a tag string to a resource id, the opposite direction to the tag checks in the create
   * methods. Each key here is the same literal a case compares against, so getLayoutId followed by
   * getDataBinder on a view with that tag reaches the matching case. It has 127 entries, one per
   * LAYOUT_ constant.
   */
  public static class InnerLayoutIdLookup {
    /**
     * 127 is only a capacity hint for the HashMap, not a limit, and the map grows if more tags are
     * added.
     */
    public static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(127);

    static {
      // Keys have the form layout/<resource name>_0, with the resource name unchanged, underscores
      // included. Values are R.layout ids, not the internal 1-to-127 ids.
      sKeys.put("layout/activity_guide_index_0", R.layout.activity_guide_index);
      sKeys.put("layout/activity_qr_0", R.layout.activity_qr);
      sKeys.put("layout/activity_simple_popup_0", R.layout.activity_simple_popup);
      sKeys.put("layout/activity_welcome_0", R.layout.activity_welcome);
      sKeys.put("layout/base_widget_configure_0", R.layout.base_widget_configure);
      sKeys.put("layout/dialog_action_confirm_0", R.layout.dialog_action_confirm);
      sKeys.put("layout/dialog_activation_code_0", R.layout.dialog_activation_code);
      sKeys.put("layout/dialog_change_nickname_0", R.layout.dialog_change_nickname);
      sKeys.put("layout/dialog_change_password_0", R.layout.dialog_change_password);
      sKeys.put("layout/dialog_change_phone_number_0", R.layout.dialog_change_phone_number);
      sKeys.put("layout/dialog_delete_account_0", R.layout.dialog_delete_account);
      sKeys.put("layout/dialog_discount_popup_0", R.layout.dialog_discount_popup);
      sKeys.put("layout/dialog_double_check_0", R.layout.dialog_double_check);
      sKeys.put("layout/dialog_file_share_0", R.layout.dialog_file_share);
      sKeys.put("layout/dialog_forever_premium_0", R.layout.dialog_forever_premium);
      sKeys.put("layout/dialog_fragment_quick_variable_0", R.layout.dialog_fragment_quick_variable);
      sKeys.put("layout/dialog_fragment_resource_selector_0", R.layout.dialog_fragment_resource_selector);
      sKeys.put("layout/dialog_fragment_select_location_0", R.layout.dialog_fragment_select_location);
      sKeys.put("layout/dialog_pay_type_0", R.layout.dialog_pay_type);
      sKeys.put("layout/dialog_policy_0", R.layout.dialog_policy);
      sKeys.put("layout/dialog_progress_element_edit_0", R.layout.dialog_progress_element_edit);
      sKeys.put("layout/dialog_text_edit_0", R.layout.dialog_text_edit);
      sKeys.put("layout/dialog_text_element_edit_0", R.layout.dialog_text_element_edit);
      sKeys.put("layout/dialog_typeface_rename_0", R.layout.dialog_typeface_rename);
      sKeys.put("layout/dialog_value_edit_0", R.layout.dialog_value_edit);
      sKeys.put("layout/fragment_about_0", R.layout.fragment_about);
      sKeys.put("layout/fragment_account_0", R.layout.fragment_account);
      sKeys.put("layout/fragment_action_edit_0", R.layout.fragment_action_edit);
      sKeys.put("layout/fragment_adjust_widget_0", R.layout.fragment_adjust_widget);
      sKeys.put("layout/fragment_adjust_widget_mode_0", R.layout.fragment_adjust_widget_mode);
      sKeys.put("layout/fragment_advanced_text_element_0", R.layout.fragment_advanced_text_element);
      sKeys.put("layout/fragment_all_text_0", R.layout.fragment_all_text);
      sKeys.put("layout/fragment_carousel_widget_0", R.layout.fragment_carousel_widget);
      sKeys.put("layout/fragment_clound_resource_0", R.layout.fragment_clound_resource);
      sKeys.put("layout/fragment_dialog_automatic_0", R.layout.fragment_dialog_automatic);
      sKeys.put("layout/fragment_download_picture_0", R.layout.fragment_download_picture);
      sKeys.put("layout/fragment_edit_publisher_0", R.layout.fragment_edit_publisher);
      sKeys.put("layout/fragment_element_background_0", R.layout.fragment_element_background);
      sKeys.put("layout/fragment_element_widget_0", R.layout.fragment_element_widget);
      sKeys.put("layout/fragment_element_widget_option_0", R.layout.fragment_element_widget_option);
      sKeys.put("layout/fragment_export_preview_0", R.layout.fragment_export_preview);
      sKeys.put("layout/fragment_fake_icon_widget_0", R.layout.fragment_fake_icon_widget);
      sKeys.put("layout/fragment_fake_icon_widget_adjust_0", R.layout.fragment_fake_icon_widget_adjust);
      sKeys.put("layout/fragment_feedback_0", R.layout.fragment_feedback);
      sKeys.put("layout/fragment_gif_widget_0", R.layout.fragment_gif_widget);
      sKeys.put("layout/fragment_guide_index_0", R.layout.fragment_guide_index);
      sKeys.put("layout/fragment_image_cropper_0", R.layout.fragment_image_cropper);
      sKeys.put("layout/fragment_image_selector_0", R.layout.fragment_image_selector);
      sKeys.put("layout/fragment_image_view_0", R.layout.fragment_image_view);
      // fragment_image_widget is the last layout whose internal id, 50, falls in the first block.
      // The map itself ignores blocks and just pairs tag with resource id.
      sKeys.put("layout/fragment_image_widget_0", R.layout.fragment_image_widget);
      sKeys.put("layout/fragment_import_kwgt_resource_0", R.layout.fragment_import_kwgt_resource);
      sKeys.put("layout/fragment_intent_explorer_0", R.layout.fragment_intent_explorer);
      sKeys.put("layout/fragment_login_container_0", R.layout.fragment_login_container);
      sKeys.put("layout/fragment_login_normal_0", R.layout.fragment_login_normal);
      sKeys.put("layout/fragment_login_sms_0", R.layout.fragment_login_sms);
      sKeys.put("layout/fragment_long_picture_widget_0", R.layout.fragment_long_picture_widget);
      sKeys.put("layout/fragment_main_0", R.layout.fragment_main);
      sKeys.put("layout/fragment_multi_block_0", R.layout.fragment_multi_block);
      sKeys.put("layout/fragment_music_control_settings_0", R.layout.fragment_music_control_settings);
      sKeys.put("layout/fragment_music_image_0", R.layout.fragment_music_image);
      sKeys.put("layout/fragment_origin_image_view_0", R.layout.fragment_origin_image_view);
      sKeys.put("layout/fragment_picture_element_option_0", R.layout.fragment_picture_element_option);
      sKeys.put("layout/fragment_popup_edit_0", R.layout.fragment_popup_edit);
      sKeys.put("layout/fragment_popups_0", R.layout.fragment_popups);
      sKeys.put("layout/fragment_premium_0", R.layout.fragment_premium);
      sKeys.put("layout/fragment_premium_info_page_0", R.layout.fragment_premium_info_page);
      sKeys.put("layout/fragment_premium_or_login_0", R.layout.fragment_premium_or_login);
      sKeys.put("layout/fragment_progress_element_option_0", R.layout.fragment_progress_element_option);
      sKeys.put("layout/fragment_promotion_detail_0", R.layout.fragment_promotion_detail);
      sKeys.put("layout/fragment_quickly_explorer_0", R.layout.fragment_quickly_explorer);
      sKeys.put("layout/fragment_quickly_not_installed_0", R.layout.fragment_quickly_not_installed);
      sKeys.put("layout/fragment_resource_0", R.layout.fragment_resource);
      sKeys.put("layout/fragment_select_action_0", R.layout.fragment_select_action);
      sKeys.put("layout/fragment_settings_0", R.layout.fragment_settings);
      sKeys.put("layout/fragment_simple_shape_element_option_0", R.layout.fragment_simple_shape_element_option);
      sKeys.put("layout/fragment_text_element_option_0", R.layout.fragment_text_element_option);
      sKeys.put("layout/fragment_text_origin_0", R.layout.fragment_text_origin);
      sKeys.put("layout/fragment_upload_resource_0", R.layout.fragment_upload_resource);
      sKeys.put("layout/fragment_user_info_0", R.layout.fragment_user_info);
      sKeys.put("layout/fragment_web_resource_0", R.layout.fragment_web_resource);
      sKeys.put("layout/fragment_web_view_0", R.layout.fragment_web_view);
      sKeys.put("layout/fragment_welcome_0", R.layout.fragment_welcome);
      sKeys.put("layout/fragment_widget_0", R.layout.fragment_widget);
      sKeys.put("layout/fragment_wpg_preview_0", R.layout.fragment_wpg_preview);
      sKeys.put("layout/layout_background_panel_0", R.layout.layout_background_panel);
      sKeys.put("layout/layout_color_picker_0", R.layout.layout_color_picker);
      sKeys.put("layout/layout_element_options_0", R.layout.layout_element_options);
      sKeys.put("layout/layout_empty_0", R.layout.layout_empty);
      sKeys.put("layout/layout_empty_view_0", R.layout.layout_empty_view);
      sKeys.put("layout/layout_progress_panel_0", R.layout.layout_progress_panel);
      sKeys.put("layout/layout_quickly_index_0", R.layout.layout_quickly_index);
      sKeys.put("layout/layout_ref_line_0", R.layout.layout_ref_line);
      sKeys.put("layout/layout_score_0", R.layout.layout_score);
      sKeys.put("layout/popup_elements_0", R.layout.popup_elements);
      sKeys.put("layout/popup_progress_panel_0", R.layout.popup_progress_panel);
      sKeys.put("layout/recycler_item_action_0", R.layout.recycler_item_action);
      sKeys.put("layout/recycler_item_add_popup_0", R.layout.recycler_item_add_popup);
      sKeys.put("layout/recycler_item_address_name_0", R.layout.recycler_item_address_name);
      sKeys.put("layout/recycler_item_banner_0", R.layout.recycler_item_banner);
      sKeys.put("layout/recycler_item_btn_variable_0", R.layout.recycler_item_btn_variable);
      // recycler_item_download_model is the first tag whose layout belongs to the third block, id
      // 101. Order in this map has no effect on lookups.
      sKeys.put("layout/recycler_item_download_model_0", R.layout.recycler_item_download_model);
      sKeys.put("layout/recycler_item_element_list_item_0", R.layout.recycler_item_element_list_item);
      sKeys.put("layout/recycler_item_element_widget_0", R.layout.recycler_item_element_widget);
      sKeys.put("layout/recycler_item_fake_icon_0", R.layout.recycler_item_fake_icon);
      sKeys.put("layout/recycler_item_fake_icon_text_color_0", R.layout.recycler_item_fake_icon_text_color);
      sKeys.put("layout/recycler_item_feedback_channel_0", R.layout.recycler_item_feedback_channel);
      sKeys.put("layout/recycler_item_font_preview_0", R.layout.recycler_item_font_preview);
      sKeys.put("layout/recycler_item_grid_image_0", R.layout.recycler_item_grid_image);
      sKeys.put("layout/recycler_item_image_card_0", R.layout.recycler_item_image_card);
      sKeys.put("layout/recycler_item_image_details_0", R.layout.recycler_item_image_details);
      sKeys.put("layout/recycler_item_image_widget_0", R.layout.recycler_item_image_widget);
      sKeys.put("layout/recycler_item_kwgt_import_0", R.layout.recycler_item_kwgt_import);
      sKeys.put("layout/recycler_item_kwgt_resource_0", R.layout.recycler_item_kwgt_resource);
      sKeys.put("layout/recycler_item_label_0", R.layout.recycler_item_label);
      sKeys.put("layout/recycler_item_open_source_0", R.layout.recycler_item_open_source);
      sKeys.put("layout/recycler_item_popup_0", R.layout.recycler_item_popup);
      sKeys.put("layout/recycler_item_popup_app_0", R.layout.recycler_item_popup_app);
      sKeys.put("layout/recycler_item_predefined_image_0", R.layout.recycler_item_predefined_image);
      sKeys.put("layout/recycler_item_promotion_0", R.layout.recycler_item_promotion);
      sKeys.put("layout/recycler_item_selector_image_0", R.layout.recycler_item_selector_image);
      sKeys.put("layout/recycler_item_text_cache_0", R.layout.recycler_item_text_cache);
      sKeys.put("layout/recycler_item_text_origin_0", R.layout.recycler_item_text_origin);
      sKeys.put("layout/recycler_item_title_progress_0", R.layout.recycler_item_title_progress);
      sKeys.put("layout/recycler_item_typeface_0", R.layout.recycler_item_typeface);
      sKeys.put("layout/recycler_item_widget_preview_0", R.layout.recycler_item_widget_preview);
      sKeys.put("layout/recycler_item_wpg_0", R.layout.recycler_item_wpg);
      // The final entry brings the map to 127 keys, matching the 127 puts into
      // INTERNAL_LAYOUT_ID_LOOKUP. A layout added to one table without the other breaks the round
      // trip from tag to binding.
      sKeys.put("layout/recycler_item_wpg_preview_image_0", R.layout.recycler_item_wpg_preview_image);
    }
  }
}
