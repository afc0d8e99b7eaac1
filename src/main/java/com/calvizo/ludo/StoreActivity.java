/*
 * Builds a store screen entirely in code: a header, a horizontally scrolling strip of category
 * chips, a two-column grid of item cards in a vertical scroll and a wallet bar showing coins and
 * SVIP status. Network calls run on one background executor, and their results are applied on the
 * UI thread, where they update shared fields such as the selected category, the paging cursor, the
 * loading flag and the set of keys already shown. When categories arrive, the first one is
 * selected. That clears the grid and fetches page one, and scrolling near the bottom fetches more
 * pages until the server returns no next cursor. The special_id category replaces the product
 * catalog with a rarity-filtered list of numeric IDs under its own header. Buy, equip and unequip
 * actions open bottom sheets, post to the server and then refresh the wallet, the grid or both.
 */
package com.calvizo.ludo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Premium store: paged catalog, wallet bar and special IDs. */
public class StoreActivity extends BaseActivity {
    public static final String EXTRA_TAB = "tab";

    /**
     * One worker thread runs tasks in submission order. So within loadCatalog the inventory fetch
     * finishes before the catalog request, and in onCreate the wallet request runs before the
     * categories request. onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Dedup keys for cards already in the grid: "p:" plus the product code, or "s:" plus the
     * special ID number. A repeated entry on a later page is skipped. It is cleared whenever the
     * grid is cleared.
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * Filled by fetchInventory on the executor thread. productCard reads it on the UI thread to
     * choose the OWNED badge and whether a tap opens the equip sheet or the buy sheet.
     */
    private final Set<String> ownedCodes = new HashSet<>();
    /**
     * Maps each owned code to its inventory JSON entry. It is rebuilt together with ownedCodes on
     * every successful inventory fetch.
     */
    private final HashMap<String, JSONObject> ownedByCode = new HashMap<>();
    /**
     * categoryRow holds the category chips, which are rebuilt on every selection. grid holds rows
     * of two cards, plus the special header and any retry or empty message.
     */
    private LinearLayout root, categoryRow, grid, walletBar;
    private TextView sectionTitle, coinsValue, svipValue;
    /**
     * Stays null until buildSpecialHeader first runs. loadWallet and loadSpecial check for null
     * before writing the UID into it.
     */
    private TextView myUidValue;
    private ScrollView scroll;
    /**
     * Set by buildSpecialHeader and reset to null whenever the grid is cleared.
     */
    private View specialHeader, specialRarityRow;
    /**
     * Current user JSON from /api/auth/me. showConfirm reads the coin or diamond balance from it.
     * Until the first wallet load succeeds it is empty, so every balance reads as 0.
     */
    private JSONObject me = new JSONObject();
    private JSONArray categories = new JSONArray();
    /**
     * categoryCode is the selection that late responses are compared against. A catalog answer for
     * any other code is dropped.
     */
    private String categoryCode = "", categoryName = "";
    /**
     * Defaults to SSS and survives category switches, so returning to special_id shows the last
     * rarity picked.
     */
    private String specialRarity = "SSS";
    /**
     * Opaque position returned by the server as nextCursor. A value of 0 means start from the
     * first page.
     */
    private long cursor = 0;
    /**
     * loading blocks overlapping page requests. Once hasMore is false, loadMore does nothing until
     * a reset sets it back to true.
     */
    private boolean loading = false, hasMore = true;
    private int page = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(Lux.background(this));
        root.addView(header());
        categoryRow = new LinearLayout(this); categoryRow.setOrientation(LinearLayout.HORIZONTAL); categoryRow.setGravity(Gravity.CENTER_VERTICAL); categoryRow.setPadding(dp(12), dp(5), dp(12), dp(3));
        HorizontalScrollView catScroll = new HorizontalScrollView(this); catScroll.setHorizontalScrollBarEnabled(false); catScroll.setVerticalScrollBarEnabled(false); catScroll.setOverScrollMode(View.OVER_SCROLL_NEVER); catScroll.addView(categoryRow); root.addView(catScroll, new LinearLayout.LayoutParams(-1,-2));
        sectionTitle = text("STORE",12,ThemeColors.GOLD_BRIGHT,true); sectionTitle.setLetterSpacing(.12f); sectionTitle.setPadding(dp(16),dp(5),dp(16),dp(2)); root.addView(sectionTitle);
        scroll = new ScrollView(this); scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(false); scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL); grid.setPadding(dp(12),dp(4),dp(12),dp(18)); scroll.addView(grid);
        // Infinite scroll: rem is the child's bottom minus the bottom edge of the visible area. At
        // density 2 the threshold is 840 px. With a 3000 px child, an 1800 px viewport and scrollY
        // 500, rem is 700, so the next page is requested. loadMore ignores repeat calls while a
        // page is in flight.
        scroll.setOnScrollChangeListener((View v, int x,int y,int ox,int oy)->{ View c=scroll.getChildAt(0); if(c==null)return; int rem=c.getBottom()-(scroll.getHeight()+scroll.getScrollY()); if(rem<dp(420)) loadMore(); });
        // Height 0 with weight 1 lets the scroll view fill the space between the title and the
        // wallet bar. walletBar must exist before loadWallet, because its callback writes into
        // coinsValue and svipValue.
        root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); walletBar=walletBar(); root.addView(walletBar,new LinearLayout.LayoutParams(-1,-2)); setContentView(root); loadWallet(); loadCategories();
    }

    /**
     * Builds the top row. The back arrow finishes the activity, and "My Outfit" opens
     * WardrobeActivity. The title column has weight 1, which pushes the outfit button to the right
     * edge.
     */
    private View header(){LinearLayout h=row();h.setGravity(Gravity.CENTER_VERTICAL);h.setPadding(dp(10),dp(12),dp(14),dp(4));TextView back=text("‹",31,ThemeColors.GOLD_BRIGHT,true);back.setGravity(Gravity.CENTER);back.setPadding(dp(5),0,dp(9),dp(3));back.setOnClickListener(v->finish());h.addView(back);LinearLayout titles=new LinearLayout(this);titles.setOrientation(LinearLayout.VERTICAL);TextView k=text("ROYAL PREMIUM",9,Lux.lighten(Premium3D.GOLD,.20f),true);k.setLetterSpacing(.16f);titles.addView(k);titles.addView(text("STORE",23,Color.WHITE,true));h.addView(titles,new LinearLayout.LayoutParams(0,-2,1));TextView outfit=text("My Outfit ›",12,Color.BLACK,true);outfit.setPadding(dp(12),dp(8),dp(12),dp(8));outfit.setBackground(Lux.glassGold(this,18));outfit.setOnClickListener(v->startActivity(new Intent(this,WardrobeActivity.class)));h.addView(outfit);return h;}

    /**
     * Creates coinsValue and svipValue, which loadWallet later fills. The coin box gets weight 1
     * and the SVIP box 0.8, so they share the width left over after the fixed-size TOP-UP button,
     * which opens WalletActivity.
     */
    private LinearLayout walletBar(){LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);bar.setPadding(dp(12),dp(7),dp(12),dp(12));bar.setBackground(Lux.solid(0xEE080D1F,0,0,0));bar.setElevation(dp(18));LinearLayout coins=new LinearLayout(this);coins.setGravity(Gravity.CENTER_VERTICAL);coins.setPadding(dp(12),dp(8),dp(12),dp(8));coins.setBackground(Lux.glass(this,18));coins.addView(text("🪙",16,ThemeColors.GOLD_BRIGHT));coinsValue=text("0",15,Color.WHITE,true);coinsValue.setPadding(dp(7),0,0,0);coins.addView(coinsValue);bar.addView(coins,new LinearLayout.LayoutParams(0,-2,1));LinearLayout svip=new LinearLayout(this);svip.setGravity(Gravity.CENTER_VERTICAL);svip.setPadding(dp(12),dp(8),dp(12),dp(8));svip.setBackground(Lux.glass(this,18));svip.addView(text("♛",16,Premium3D.PINK));svipValue=text("SVIP —",12,Color.WHITE,true);svipValue.setPadding(dp(7),0,0,0);svip.addView(svipValue);LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(0,-2,.8f);slp.setMargins(dp(7),0,dp(7),0);bar.addView(svip,slp);TextView topup=text("TOP-UP",11,Color.BLACK,true);topup.setGravity(Gravity.CENTER);topup.setPadding(dp(14),dp(9),dp(14),dp(9));topup.setBackground(Lux.glassGold(this,18));topup.setOnClickListener(v->startActivity(new Intent(this,WalletActivity.class)));bar.addView(topup);return bar;}

    /**
     * A failed request or parse leaves the user null, and the UI keeps its previous values.
     * svipLevel falls back to svip_level. For example, svip true with level 3 shows "SVIP Lv3",
     * level 0 shows "SVIP", and svip false shows "SVIP —".
     */
    private void loadWallet(){io.execute(()->{JSONObject user=null;try{user=new JSONObject(orEmptyJson(ApiClient.get("/api/auth/me"))).optJSONObject("user");}catch(Exception ignored){}final JSONObject u=user;runOnUiThread(()->{if(u==null)return;me=u;long coins=u.optLong("coins",0);coinsValue.setText(compact(coins));boolean svip=u.optBoolean("svip",false);int lv=u.optInt("svipLevel",u.optInt("svip_level",0));svipValue.setText(svip?("SVIP"+(lv>0?" Lv"+lv:"")):"SVIP —");if(myUidValue!=null)myUidValue.setText(uid());});});}
    /**
     * A failed or malformed answer becomes an empty array, so no chips appear and nothing is
     * selected. Otherwise the first entry is selected, falling back to code "frame" and name
     * "STORE" when that entry is not an object.
     */
    private void loadCategories(){io.execute(()->{JSONArray arr=new JSONArray();try{arr=new JSONObject(orEmptyJson(ApiClient.get("/api/store/categories"))).optJSONArray("categories");if(arr==null)arr=new JSONArray();}catch(Exception ignored){}final JSONArray fa=arr;runOnUiThread(()->{categories=fa;buildCategories();if(categories.length()>0){JSONObject first=categories.optJSONObject(0);selectCategory(first!=null?first.optString("code","frame"):"frame",first!=null?first.optString("name","STORE"):"STORE");}});});}
    /**
     * The chip whose code equals categoryCode is drawn with the gold gradient and black text. Each
     * listener captures its own code and name, and a chip without a name shows its code.
     */
    private void buildCategories(){categoryRow.removeAllViews();for(int i=0;i<categories.length();i++){JSONObject c=categories.optJSONObject(i);if(c==null)continue;String code=c.optString("code","");String name=c.optString("name",code);boolean active=code.equals(categoryCode);TextView chip=text(name,11.5f,active?Color.BLACK:ThemeColors.TEXT_SECONDARY,true);chip.setGravity(Gravity.CENTER);chip.setPadding(dp(13),dp(7),dp(13),dp(7));chip.setBackground(active?premiumChip():plainChip());LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);lp.rightMargin=dp(7);chip.setLayoutParams(lp);chip.setOnClickListener(v->selectCategory(code,name));categoryRow.addView(chip);}}

    /**
     * Resets all paging state and the scroll position before loading. Setting loading to false
     * lets the new first page start even while an older request is pending. When that older answer
     * arrives, the category check drops it. For special_id the header is added to the grid before
     * the first page loads.
     */
    private void selectCategory(String code,String name){categoryCode=code;categoryName=name;sectionTitle.setText(name.toUpperCase(Locale.US));buildCategories();cursor=0;hasMore=true;page=0;loading=false;seen.clear();grid.removeAllViews();specialHeader=null;specialRarityRow=null;scroll.scrollTo(0,0);if("special_id".equals(code)){buildSpecialHeader();loadSpecial(true);}else loadCatalog(true);}    
    /**
     * Called by the scroll listener and after each page. It sends the request to the loader that
     * matches the current category.
     */
    private void loadMore(){if(loading||!hasMore)return;if("special_id".equals(categoryCode))loadSpecial(false);else loadCatalog(false);}
    /**
     * The cursor is captured before going off-thread so the request uses the value from this call.
     * The inventory is refetched first so the OWNED and EQUIPPED badges on the new cards use fresh
     * ownership. More pages exist only when the server returns a positive nextCursor and the page
     * was not empty. Otherwise the cursor goes back to 0. An answer for a category that is no
     * longer selected is dropped.
     */
    private void loadCatalog(boolean first){if(loading)return;loading=true;long at=cursor;String code=categoryCode;io.execute(()->{fetchInventory();JSONObject r=null;try{r=new JSONObject(orEmptyJson(ApiClient.get("/api/store/catalog?category="+enc(code)+"&limit=24&cursor="+at)));}catch(Exception ignored){}final JSONObject res=r;runOnUiThread(()->{if(!code.equals(categoryCode))return;loading=false;if(res==null||!res.optBoolean("ok",false)){if(first&&grid.getChildCount()==0)showRetry();return;}JSONArray items=res.optJSONArray("items");if(items==null)items=new JSONArray();appendCatalog(items);long next=res.optLong("nextCursor",0);hasMore=next>0&&items.length()>0;if(hasMore)cursor=next;else cursor=0;if(items.length()==0&&!hasMore)grid.addView(empty("No products in this category yet."));scroll.post(()->{if(hasMore&&!loading&&grid.getHeight()<=scroll.getHeight())loadMore();});});});}
    /**
     * Lays out cards in rows of two. col counts only cards actually added, so null or duplicate
     * entries leave no gaps. For example, 5 new items give rows of 2, 2 and 1, and the lone card
     * gets a spacer so it keeps half width. Each call starts a fresh row, so an odd page leaves a
     * half row above the next page.
     */
    private void appendCatalog(JSONArray items){LinearLayout row=null;int col=0;for(int i=0;i<items.length();i++){JSONObject p=items.optJSONObject(i);if(p==null)continue;String key="p:"+p.optString("code","");if(!seen.add(key))continue;if(col%2==0){row=new LinearLayout(this);row.setGravity(Gravity.CENTER);LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2);rp.bottomMargin=dp(10);grid.addView(row,rp);}LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.leftMargin=dp(4);lp.rightMargin=dp(4);row.addView(productCard(p),lp);col++;}if(col%2==1 && row!=null)row.addView(columnSpacer());}
    /**
     * Uses the same weight and side margins as a card but is 1 dp tall. It fills the empty column
     * of an odd row.
     */
    private View columnSpacer(){View v=new View(this);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(1),1);lp.leftMargin=dp(4);lp.rightMargin=dp(4);v.setLayoutParams(lp);return v;}

    /**
     * Runs on the executor thread. The owned sets are cleared only after the response has parsed,
     * so a failed fetch keeps the previous ownership. Entries without a code are skipped.
     */
    private void fetchInventory(){try{JSONObject r=new JSONObject(orEmptyJson(ApiClient.get("/api/inventory")));JSONArray arr=r.optJSONArray("items");ownedCodes.clear();ownedByCode.clear();if(arr!=null)for(int i=0;i<arr.length();i++){JSONObject it=arr.optJSONObject(i);if(it==null)continue;String code=it.optString("code","");if(!code.isEmpty()){ownedCodes.add(code);ownedByCode.put(code,it);}}}catch(Exception ignored){}}

    /**
     * The first page always starts at cursor 0. The rarity is captured now, so a later chip change
     * cannot alter this request, and its answer is dropped once another rarity or category shows.
     * When the server reports the caller's UID, it refreshes the header label.
     */
    private void loadSpecial(boolean first){if(loading)return;loading=true;long at=first?0:cursor;String rarity=specialRarity;io.execute(()->{JSONObject r=null;try{r=new JSONObject(orEmptyJson(ApiClient.get("/api/store/special?rarity="+enc(rarity)+"&limit=24&cursor="+at)));}catch(Exception ignored){}final JSONObject res=r;runOnUiThread(()->{if(!rarity.equals(specialRarity)||!"special_id".equals(categoryCode))return;loading=false;if(res==null||!res.optBoolean("ok",false)){if(first&&grid.getChildCount()==0)showRetry();return;}if(myUidValue!=null){String uid=res.optString("myUid","");if(!uid.isEmpty())myUidValue.setText(uid);}JSONArray items=res.optJSONArray("items");if(items==null)items=new JSONArray();LinearLayout row=null;int col=0;for(int i=0;i<items.length();i++){JSONObject p=items.optJSONObject(i);if(p==null)continue;String key="s:"+p.optString("idNum","");if(!seen.add(key))continue;if(col%2==0){row=new LinearLayout(this);row.setGravity(Gravity.CENTER);LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2);rp.bottomMargin=dp(10);grid.addView(row,rp);}LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.leftMargin=dp(4);lp.rightMargin=dp(4);row.addView(specialCard(p),lp);col++;}if(col%2==1 && row!=null)row.addView(columnSpacer());long next=res.optLong("nextCursor",0);hasMore=next>0&&items.length()>0;if(hasMore)cursor=next;else cursor=0;if(items.length()==0&&!hasMore)grid.addView(empty("No "+specialRarity+" IDs available."));scroll.post(()->{if(hasMore&&!loading&&grid.getHeight()<=scroll.getHeight())loadMore();});});});}

    /**
     * Frame items get a 140 dp square preview, and all others get a full-width 88 dp strip.
     * Ownership comes from ownedCodes when the card is built, while EQUIPPED comes from the
     * catalog item's own flag. That same owned value decides whether a tap opens the equip sheet
     * or the buy sheet.
     */
    private View productCard(JSONObject p){String code=p.optString("code","");String rarity=p.optString("rarity","common");int accent=rarityColor(rarity);LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setGravity(Gravity.CENTER);card.setPadding(dp(9),dp(11),dp(9),dp(10));card.setBackground(boxBg(accent,rarity));card.setElevation(dp(9));card.setCameraDistance(dp(2600));touchScale(card);boolean frameSection="frame".equals(p.optString("category",""));FrameLayout preview=new FrameLayout(this);preview.setClipChildren(false);preview.addView(previewView(p,accent),new FrameLayout.LayoutParams(-1,-1));LinearLayout.LayoutParams previewLp=frameSection?new LinearLayout.LayoutParams(dp(140),dp(140)):new LinearLayout.LayoutParams(-1,dp(88));previewLp.gravity=Gravity.CENTER_HORIZONTAL;card.addView(preview,previewLp);TextView id=text(productId(p),9.5f,Lux.alpha(Color.WHITE,220),true);id.setGravity(Gravity.CENTER);id.setSingleLine(true);id.setEllipsize(TextUtils.TruncateAt.END);id.setPadding(0,dp(5),0,0);card.addView(id);TextView price=text(priceText(p),13,Color.WHITE,true);price.setGravity(Gravity.CENTER);price.setPadding(0,dp(4),0,0);card.addView(price);boolean owned=ownedCodes.contains(code);if(owned){boolean isEquipped=p.optBoolean("equipped",false);TextView badge=text(isEquipped?"EQUIPPED":"OWNED",8,isEquipped?Premium3D.GOLD:ThemeColors.GREEN_ONLINE,true);badge.setGravity(Gravity.CENTER);badge.setPadding(0,dp(2),0,0);card.addView(badge);}card.setOnClickListener(v->{if(owned)equipSheet(p);else buySheet(p);});return card;}

    /**
     * Shows the ID number centred in a 66 dp ring tinted by specialRarityColor, above the rarity
     * label and the coin price. A tap always opens the special-ID buy sheet.
     */
    private View specialCard(JSONObject p){String rarity=p.optString("rarity","R");int accent=specialRarityColor(rarity);LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setGravity(Gravity.CENTER);card.setPadding(dp(8),dp(12),dp(8),dp(11));card.setBackground(boxBg(accent,rarity));card.setElevation(dp(10));card.setCameraDistance(dp(2600));touchScale(card);FrameLayout emblem=new FrameLayout(this);View ring=new View(this);ring.setBackground(emblemBg(accent));emblem.addView(ring,new FrameLayout.LayoutParams(dp(66),dp(66),Gravity.CENTER));TextView num=text(p.optString("idNum","—"),15,Color.WHITE,true);num.setGravity(Gravity.CENTER);num.setShadowLayer(dp(4),0,0,accent);emblem.addView(num,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));card.addView(emblem,new LinearLayout.LayoutParams(-1,dp(86)));TextView rar=text(rarity,8.5f,accent,true);rar.setLetterSpacing(.14f);rar.setGravity(Gravity.CENTER);card.addView(rar);TextView price=text(coinText(p.optLong("priceCoins",0)),13,Color.WHITE,true);price.setGravity(Gravity.CENTER);price.setPadding(0,dp(4),0,0);card.addView(price);card.setOnClickListener(v->buySpecialSheet(p));return card;}

    /**
     * Picks the preview in this order: a frame uses FramePreviewView, even without a URL.
     * Otherwise a non-empty previewUrl is loaded into a centre-cropped image. Otherwise a bubble
     * becomes a gradient pill using meta "top" and "bottom" colours, falling back to a lightened
     * or darkened accent. Anything else shows an icon from meta, then from the item, then a gift
     * emoji.
     */
    private View previewView(JSONObject p,int accent){String category=p.optString("category",""); String preview=p.optString("previewUrl",""); JSONObject meta=p.optJSONObject("meta"); if(meta==null)meta=new JSONObject(); FrameLayout box=new FrameLayout(this);box.setClipChildren(false);if("frame".equals(category)){FramePreviewView fp=new FramePreviewView(this,p.optString("code",""),accent,preview);box.addView(fp,new FrameLayout.LayoutParams(-1,-1));} else if(!preview.isEmpty()){ImageView img=new ImageView(this);img.setScaleType(ImageView.ScaleType.CENTER_CROP);box.addView(img,new FrameLayout.LayoutParams(-1,-1));ImageLoader.load(this,img,preview);} else if("bubble".equals(category)){TextView bubble=text(meta.optString("icon","💬"),24,Color.WHITE);bubble.setGravity(Gravity.CENTER);GradientDrawable bg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{metaColor(meta,"top",Lux.lighten(accent,.25f)),metaColor(meta,"bottom",Lux.darken(accent,.35f))});bg.setCornerRadius(dp(18));bubble.setBackground(bg);bubble.setPadding(dp(18),dp(10),dp(18),dp(10));box.addView(bubble,new FrameLayout.LayoutParams(dp(92),dp(52),Gravity.CENTER));} else {TextView icon=text(meta.optString("icon",p.optString("icon","🎁")),38,Color.WHITE);icon.setGravity(Gravity.CENTER);icon.setShadowLayer(dp(8),0,0,accent);box.addView(icon,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));}return box;}

    /**
     * Passes both the coin and diamond prices; showConfirm decides which one applies.
     */
    private void buySheet(JSONObject p){String code=p.optString("code","");long price=p.optLong("priceCoins",0);long dia=p.optLong("priceDiamonds",0);showConfirm(productId(p),p,price,dia,false,()->purchaseProduct(p));}
    /**
     * The slot is the item's category. Equip is sent by code and unequip by slot, and the sheet
     * closes before the request starts.
     */
    private void equipSheet(JSONObject p){String code=p.optString("code","");String slot=p.optString("category","");boolean equipped=p.optBoolean("equipped",false);Dialog d=baseSheet();LinearLayout card=sheetCard();card.addView(text(equipped?"EQUIPPED ITEM":"OWNED ITEM",10,Premium3D.GOLD,true));card.addView(text(code,20,Color.WHITE,true));TextView tip=text(equipped?"Remove this item from your profile? You can equip it again anytime.":"Equip this item now?",12,Lux.alpha(Color.WHITE,210));tip.setPadding(0,dp(5),0,dp(12));card.addView(tip);LinearLayout actions=row();TextView cancel=sheetButton("CANCEL",false);cancel.setOnClickListener(v->d.dismiss());actions.addView(cancel,new LinearLayout.LayoutParams(0,-2,1));TextView action=sheetButton(equipped?"UNEQUIP":"EQUIP",true);action.setOnClickListener(v->{d.dismiss();if(equipped)unequipProduct(slot);else equipProduct(code,slot);});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.leftMargin=dp(8);actions.addView(action,lp);card.addView(actions);showSheet(d,card);d.show();}
    /**
     * Special IDs are priced in coins only, so diamonds are 0 and the sheet compares against the
     * coin balance.
     */
    private void buySpecialSheet(JSONObject p){String idNum=p.optString("idNum","");long price=p.optLong("priceCoins",0);showConfirm(idNum,p,price,0,true,()->purchaseSpecial(idNum,price));}

    /**
     * A positive diamond price switches both the displayed price and the balance read from me to
     * diamonds; otherwise coins are used. For example, a price of 5000 with 3000 coins makes can
     * false, and the button reads TOP-UP and opens WalletActivity. On CONFIRM the button is
     * disabled and relabelled, buy queues the request and the sheet closes at once. The outcome
     * appears later as a toast or a dialog.
     */
    private void showConfirm(String displayId,JSONObject p,long price,long diamonds,boolean special,Runnable buy){Dialog d=baseSheet();LinearLayout card=sheetCard();TextView kicker=text(special?"SYMBOL OF STATUS":"PREMIUM ITEM",9,special?Premium3D.GOLD:Premium3D.CYAN,true);kicker.setLetterSpacing(.14f);card.addView(kicker);TextView id=text(displayId,special?25:18,Color.WHITE,true);id.setPadding(0,dp(4),0,dp(8));card.addView(id);if(special)card.addView(previewSpecial(p));TextView priceTv=text("PRICE  "+(diamonds>0?"💎 "+diamonds:coinText(price)),13,Premium3D.GOLD,true);card.addView(priceTv);long balance=me.optLong(diamonds>0?"diamonds":"coins",0);TextView bal=text("BALANCE  "+compact(balance),10,Lux.alpha(Color.WHITE,190));bal.setPadding(0,dp(5),0,dp(12));card.addView(bal);boolean can=balance>=(diamonds>0?diamonds:price);LinearLayout actions=row();TextView cancel=sheetButton("CANCEL",false);cancel.setOnClickListener(v->d.dismiss());actions.addView(cancel,new LinearLayout.LayoutParams(0,-2,1));TextView go=sheetButton(can?"CONFIRM":"TOP-UP",can);go.setOnClickListener(v->{if(!can){d.dismiss();startActivity(new Intent(this,WalletActivity.class));return;}go.setEnabled(false);go.setText("PROCESSING…");buy.run();d.dismiss();});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.leftMargin=dp(8);actions.addView(go,lp);card.addView(actions);showSheet(d,card);d.show();}
    /**
     * Rarity badge for the confirm sheet, defaulting to R when the item has no rarity.
     */
    private View previewSpecial(JSONObject p){LinearLayout box=new LinearLayout(this);box.setGravity(Gravity.CENTER);box.setPadding(0,dp(2),0,dp(10));TextView badge=text(p.optString("rarity","R"),11,specialRarityColor(p.optString("rarity","R")),true);badge.setLetterSpacing(.16f);badge.setPadding(dp(10),dp(5),dp(10),dp(5));badge.setBackground(plainChip());box.addView(badge);return box;}

    /**
     * Buys by code. If the purchase succeeds for a frame, car, bubble or entry item, an equip
     * request follows and its answer is not checked. A failure shows the server error and reloads
     * the wallet; an empty error shows nothing. On success, frames fire the frame-changed event
     * and other items the general one. The wallet and grid then reload so the card shows OWNED.
     */
    private void purchaseProduct(JSONObject item){String code=item.optString("code","");String category=item.optString("category","");io.execute(()->{boolean ok=false;String err="";try{JSONObject body=new JSONObject();body.put("code",code);JSONObject r=new JSONObject(orEmptyJson(ApiClient.post("/api/store/buy",body)));ok=r.optBoolean("ok",false);err=r.optString("error","");if(ok&&("frame".equals(category)||"car".equals(category)||"bubble".equals(category)||"entry".equals(category))){JSONObject eq=new JSONObject();eq.put("code",code);ApiClient.post("/api/inventory/equip",eq);}}catch(Exception e){err="Purchase failed";}boolean fok=ok;String ferr=err;String category2=category;runOnUiThread(()->{if(!fok){toast(ferr);loadWallet();return;}successDialog("PURCHASE COMPLETE",code,"Auto-equipped and saved in My Outfit.");if("frame".equals(category2))ProfileEvents.notifyFrameChanged();else ProfileEvents.notifyChanged();loadWallet();resetCategory();});});}
    /**
     * The requestId is generated once per confirm, before the work goes off-thread, and is sent
     * with the purchase. A null answer only shows a toast. An error containing "insufficient", in
     * any letter case, opens a top-up sheet instead of a toast, and either kind of error reloads
     * the list. On success the server's newId, or else the requested number, is stored in Session
     * before profile listeners are notified.
     */
    private void purchaseSpecial(String idNum,long price){String requestId=UUID.randomUUID().toString();io.execute(()->{JSONObject r=null;try{JSONObject body=new JSONObject();body.put("idNum",idNum);body.put("requestId",requestId);String raw=ApiClient.post("/api/store/special/buy",body);r=new JSONObject(orEmptyJson(raw));}catch(Exception ignored){}final JSONObject res=r;runOnUiThread(()->{if(res==null){toast("Purchase failed");return;}if(!res.optBoolean("ok",false)){String err=res.optString("error","Purchase failed");if(err.toLowerCase(Locale.US).contains("insufficient")){Dialog d=baseSheet();LinearLayout card=sheetCard();card.addView(text("INSUFFICIENT BALANCE",12,ThemeColors.RED_ERROR,true));card.addView(text("Top-up coins to buy this special ID.",12,Color.WHITE));TextView go=sheetButton("TOP-UP",true);go.setPadding(dp(14),dp(10),dp(14),dp(10));go.setOnClickListener(v->{d.dismiss();startActivity(new Intent(this,WalletActivity.class));});card.addView(go,new LinearLayout.LayoutParams(-1,-2));showSheet(d,card);d.show();}else toast(err);resetCategory();return;}String newId=res.optString("newId",idNum);Session.setUserIdNum(this,newId);ProfileEvents.notifyChanged();successDialog("SPECIAL ID ACTIVATED",newId,"Your old ID is now an alias. Both IDs resolve to this account.");loadWallet();resetCategory();});});}

    /**
     * isDestroyed guards against a result that arrives after the screen has closed. On success the
     * crown is refreshed, the matching profile event fires and the grid reloads so badges reflect
     * the new equipped state.
     */
    private void equipProduct(String code,String category){io.execute(()->{boolean ok=false;try{JSONObject body=new JSONObject();body.put("code",code);JSONObject r=new JSONObject(orEmptyJson(ApiClient.post("/api/inventory/equip",body)));ok=r.optBoolean("ok",false);}catch(Exception ignored){}boolean fok=ok;runOnUiThread(()->{if(isDestroyed())return;if(fok){toast("Equipped");FrameCatalog.refreshCrown(this);if("frame".equals(category))ProfileEvents.notifyFrameChanged();else ProfileEvents.notifyChanged();resetCategory();}else toast("Could not equip");});});}
    /**
     * Rejects a missing slot before any request is made. Because the slot is the category,
     * unequipping a frame fires the frame-changed event.
     */
    private void unequipProduct(String slot){if(slot==null||slot.isEmpty()){toast("Could not identify this item");return;}io.execute(()->{boolean ok=false;try{JSONObject body=new JSONObject();body.put("slot",slot);JSONObject r=new JSONObject(orEmptyJson(ApiClient.post("/api/inventory/unequip",body)));ok=r.optBoolean("ok",false);}catch(Exception ignored){}boolean fok=ok;runOnUiThread(()->{if(isDestroyed())return;if(fok){toast("Removed from profile");FrameCatalog.refreshCrown(this);if("frame".equals(slot))ProfileEvents.notifyFrameChanged();else ProfileEvents.notifyChanged();resetCategory();}else toast("Could not unequip");});});}
    /**
     * Like selectCategory, but keeps the category, title, chips and scroll position. Used after
     * purchases, equips and retries. For special_id the header must be rebuilt first, because
     * clearing the grid removed it.
     */
    private void resetCategory(){seen.clear();cursor=0;hasMore=true;loading=false;grid.removeAllViews();specialHeader=null;specialRarityRow=null;if("special_id".equals(categoryCode)){buildSpecialHeader();loadSpecial(true);}else loadCatalog(true);}    
    /**
     * Appends the UID row and the rarity chips as the first child of the cleared grid, and points
     * myUidValue at the new label. The chips always appear in the order SSS, SSR, SR, R. Tapping
     * the active chip does nothing; any other chip stores its rarity and reloads from cursor 0.
     */
    private void buildSpecialHeader(){LinearLayout head=new LinearLayout(this);head.setOrientation(LinearLayout.VERTICAL);head.setPadding(dp(6),dp(3),dp(6),dp(8));head.setBackground(Lux.glass(this,18));LinearLayout urow=row();urow.setPadding(dp(12),dp(10),dp(12),dp(8));LinearLayout ucol=new LinearLayout(this);ucol.setOrientation(LinearLayout.VERTICAL);ucol.addView(text("MY UID",9,Lux.alpha(Color.WHITE,180),true));myUidValue=text(uid(),19,Color.WHITE,true);ucol.addView(myUidValue);urow.addView(ucol,new LinearLayout.LayoutParams(0,-2,1));TextView live=text("ROYAL ID",9,Premium3D.GOLD,true);live.setLetterSpacing(.12f);urow.addView(live);head.addView(urow);LinearLayout rar=row();rar.setPadding(dp(8),dp(4),dp(8),dp(6));String[] ss={"SSS","SSR","SR","R"};for(int i=0;i<ss.length;i++){String q=ss[i];boolean active=q.equals(specialRarity);TextView chip=text(q,10,active?Color.BLACK:Color.WHITE,true);chip.setGravity(Gravity.CENTER);chip.setPadding(dp(14),dp(6),dp(14),dp(6));chip.setBackground(active?rarityChip(q):plainChip());LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.rightMargin=dp(5);chip.setLayoutParams(lp);chip.setOnClickListener(v->{if(q.equals(specialRarity))return;specialRarity=q;buildSpecialHeader();loadSpecialFirst();});rar.addView(chip);}head.addView(rar);grid.addView(head,new LinearLayout.LayoutParams(-1,-2));specialHeader=head;specialRarityRow=rar;}
    /**
     * Restarts the special list for the newly chosen rarity without touching categoryCode. A page
     * still pending for the old rarity is dropped when it returns, because loadSpecial compares
     * the rarity.
     */
    private void loadSpecialFirst(){cursor=0;hasMore=true;loading=false;seen.clear();grid.removeAllViews();buildSpecialHeader();loadSpecial(true);}    
    /**
     * Tapping the message reloads the current category from its first page.
     */
    private void showRetry(){TextView t=text("Could not load. Tap to retry.",13,ThemeColors.GOLD_BRIGHT,true);t.setGravity(Gravity.CENTER);t.setPadding(0,dp(28),0,dp(28));t.setOnClickListener(v->resetCategory());grid.addView(t,new LinearLayout.LayoutParams(-1,-2));}    
    private void successDialog(String title,String id,String msg){Dialog d=baseSheet();LinearLayout card=sheetCard();card.addView(text(title,11,Premium3D.GOLD,true));card.addView(text(id,24,Color.WHITE,true));TextView m=text(msg,12,Lux.alpha(Color.WHITE,210));m.setPadding(0,dp(6),0,dp(14));card.addView(m);TextView done=sheetButton("DONE",true);done.setOnClickListener(v->d.dismiss());card.addView(done,new LinearLayout.LayoutParams(-1,-2));showSheet(d,card);d.show();}

    /**
     * Transparent window background so only the card is drawn, with the content behind dimmed to
     * 72 percent.
     */
    private Dialog baseSheet(){Dialog d=new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);d.requestWindowFeature(Window.FEATURE_NO_TITLE);android.view.Window w=d.getWindow();if(w!=null){w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));w.setDimAmount(.72f);w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);}return d;}
    private LinearLayout sheetCard(){LinearLayout card=new LinearLayout(this);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(dp(20),dp(18),dp(20),dp(18));card.setBackground(StatusUi.vibrantBg(this,Premium3D.PURPLE,Premium3D.PINK,22));card.setElevation(dp(18));card.setMinimumWidth(dp(280));return card;}
    /**
     * Card width is the smaller of 430 dp and 92 percent of the screen. On a 1080 px screen at
     * density 2.75 that is min(1183, 993) = 993 px. The holder fades in and slides up 20 dp over
     * 220 ms, and the window is placed full width at the bottom.
     */
    private void showSheet(Dialog d,LinearLayout card){FrameLayout holder=new FrameLayout(this);holder.setPadding(dp(12),dp(12),dp(12),dp(16));int width=Math.min(dp(430),(int)(getResources().getDisplayMetrics().widthPixels*.92f));holder.addView(card,new FrameLayout.LayoutParams(width,-2,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL));d.setContentView(holder,new ViewGroup.LayoutParams(-1,-1));holder.setAlpha(0f);holder.setTranslationY(dp(20));holder.animate().alpha(1f).translationY(0).setDuration(220).setInterpolator(new android.view.animation.DecelerateInterpolator(1.4f)).start();android.view.Window w=d.getWindow();if(w!=null){w.setLayout(-1,-2);w.setGravity(Gravity.BOTTOM);}}
    private LinearLayout row(){LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.HORIZONTAL);r.setGravity(Gravity.CENTER_VERTICAL);return r;}
    /**
     * Primary buttons use the gold gradient with black text; others use a translucent fill with a
     * thin white outline.
     */
    private TextView sheetButton(String label,boolean primary){TextView b=text(label,12,primary?Color.BLACK:Color.WHITE,true);b.setGravity(Gravity.CENTER);b.setPadding(dp(10),dp(10),dp(10),dp(10));b.setBackground(primary?premiumChip():Lux.solid(0x33334066,dp(16),0xFFFFFFFF,dp(1)));return b;}
    /**
     * Uses meta.productId when present and non-empty, otherwise the item code.
     */
    private String productId(JSONObject p){String code=p.optString("code","");JSONObject meta=p.optJSONObject("meta");if(meta!=null){String id=meta.optString("productId","");if(!id.isEmpty())return id;}return code;}
    /**
     * A positive diamond price wins over the coin price.
     */
    private String priceText(JSONObject p){long d=p.optLong("priceDiamonds",0);if(d>0)return "💎 "+compact(d);return coinText(p.optLong("priceCoins",0));}
    private String coinText(long n){return "🪙 "+compact(n);}    
    /**
     * Values of 999,950,000 and up go straight to billions, so 999,950,000 shows "1.0B" rather
     * than rounding up to "1000.0M". Exact millions drop the decimal: 3,000,000 gives "3M" and
     * 2,500,000 gives "2.5M". Thousands are truncated, so 1,999 gives "1k". Values below 1000,
     * including negatives, print as they are.
     */
    private String compact(long n){if(n>=999_950_000L)return String.format(Locale.US,"%.1fB",n/1_000_000_000d);if(n>=1_000_000L)return String.format(Locale.US,n%1_000_000L==0?"%.0fM":"%.1fM",n/1_000_000d);if(n>=1_000L)return (n/1_000L)+"k";return String.valueOf(n);}    
    /**
     * Shows a dash when Session has no ID number.
     */
    private String uid(){String s=Session.userIdNum();return s!=null&&!s.isEmpty()?s:"—";}
    /**
     * Color.parseColor throws on unrecognised strings; that case and missing keys both return the
     * fallback.
     */
    private int metaColor(JSONObject meta,String key,int fallback){if(meta==null)return fallback;String s=meta.optString(key,"");if(s.isEmpty())return fallback;try{return Color.parseColor(s);}catch(Exception e){return fallback;}}
    /**
     * Anything other than SSS, SSR or SR, including R and unknown values, gets the last colour.
     */
    private int specialRarityColor(String r){if("SSS".equals(r))return 0xFFFFD25A; if("SSR".equals(r))return 0xFFFF8AD8; if("SR".equals(r))return 0xFF8EF2FF; return 0xFFB9C6EC;}
    /**
     * Accepts both word tiers and letter tiers, so mythic and SSS share a colour. Null is treated
     * as an empty string and gets the default.
     */
    private int rarityColor(String r){switch(r==null?"":r){case "mythic":case "SSS":return 0xFFFFD25A; case "legendary":case "SSR":return 0xFFFFB13B; case "epic":case "SR":return 0xFFB47BFF; case "rare":return 0xFF63E6FF; default:return 0xFFC7D2FE;}}
    /**
     * SSS cards get a 2 dp border at alpha 230 and all others 1 dp at alpha 145. The fill runs
     * from the accent at alpha 38 to a darkened accent.
     */
    private GradientDrawable boxBg(int accent,String rarity){GradientDrawable outer=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{withAlpha(accent,38),Lux.darken(accent,.82f)});outer.setCornerRadius(dp(20));outer.setStroke(dp("SSS".equals(rarity)?2:1),withAlpha(accent,"SSS".equals(rarity)?230:145));return outer;}
    private GradientDrawable emblemBg(int accent){GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Lux.lighten(accent,.18f),Lux.darken(accent,.42f)});g.setShape(GradientDrawable.OVAL);g.setStroke(dp(2),withAlpha(accent,230));return g;}
    private GradientDrawable premiumChip(){GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{Premium3D.GOLD,Premium3D.ORANGE});d.setCornerRadius(dp(16));return d;}
    private GradientDrawable plainChip(){return Lux.solid(0x332A1B4A,dp(16),0x66FFFFFF,dp(1));}
    private GradientDrawable rarityChip(String r){int c=specialRarityColor(r);GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{c,Lux.darken(c,.28f)});d.setCornerRadius(dp(14));return d;}
    private TextView text(String s,float sp,int color){return text(s,sp,color,false);}    
    private TextView text(String s,float sp,int color,boolean bold){TextView v=new TextView(this);v.setText(s);v.setTextSize(sp);v.setTextColor(color);if(bold)v.setTypeface(null,Typeface.BOLD);return v;}
    private TextView empty(String s){TextView t=text(s,13,ThemeColors.TEXT_MUTED);t.setGravity(Gravity.CENTER);t.setPadding(0,dp(28),0,dp(28));return t;}
    /**
     * Returning false leaves the event unconsumed, so the card's click listener still fires. On
     * DOWN, any running animation is cancelled before the shrink.
     */
    private void touchScale(View v){v.setOnTouchListener((vv,e)->{switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:vv.animate().cancel();vv.animate().scaleX(.97f).scaleY(.97f).setDuration(80).start();break;case MotionEvent.ACTION_UP:case MotionEvent.ACTION_CANCEL:vv.animate().scaleX(1).scaleY(1).setDuration(160).start();break;}return false;});}
    /**
     * Clamps alpha to 0..255 and replaces the top byte. For example, 0xFFFFD25A with alpha 38
     * becomes 0x26FFD25A.
     */
    private int withAlpha(int color,int alpha){return(color&0x00FFFFFF)|(Math.max(0,Math.min(255,alpha))<<24);}
    /**
     * Rounds to the nearest pixel: 420 dp at density 2.625 is 1102.5, which rounds to 1103.
     */
    private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}    
    /**
     * A null response becomes an empty object, so parsing succeeds and optBoolean("ok") reads
     * false instead of throwing.
     */
    private String orEmptyJson(String s){return s==null?"{}":s;}    
    /**
     * Encodes query values as UTF-8 so characters such as & or spaces cannot break the URL. Null
     * encodes as an empty value.
     */
    private String enc(String s){try{return URLEncoder.encode(s==null?"":s,"UTF-8");}catch(Exception e){return "";}}    
    /**
     * Null or empty messages are suppressed, so a failure with no server error text shows nothing.
     */
    private void toast(String s){if(s!=null&&!s.isEmpty())ApiClient.toast(this,s);}    
    /**
     * shutdownNow interrupts the running task and discards queued ones. UI callbacks posted
     * earlier can still run, which is why equip and unequip check isDestroyed.
     */
    @Override protected void onDestroy(){super.onDestroy();io.shutdownNow();}
}
