/*
 * Shows a paged, tabbed control screen built entirely from a JSON snapshot and turns each button
 * press into a command sent through ProphetNetwork. Every rebuild clears all widgets and
 * re-creates the tab row, the close button, the current tab's entries and a pager, so the tab and
 * page fields are the only state carried between rebuilds. Rendering reads the same snapshot for
 * the header line and, on the spell tab, the cost lines drawn under each row.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.revamp.ProphetNetwork;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The field data is the server snapshot, and tab and page choose what build shows. Both are copied
 * from the previous screen when a fresh snapshot replaces it.
 */
public final class ProphetScreen extends Screen {
 private final JsonObject data; private int x,w,page,tab;
/**
 * Passing the screen being replaced keeps the user on the same tab and page after new data
 * arrives; the page is clamped or wrapped again in build.
 */
ProphetScreen(JsonObject d,ProphetScreen old){super(tr("title"));data=d;if(old!=null){tab=old.tab;page=old.page;}}
/**
 * Six ids have their own keys under lotm.prophet. Other ids use the catalog ability name, and an
 * id the catalog does not know is shown as the raw id.
 */
static Component tr(String k,Object...args){return Component.translatable("lotm.prophet."+k,args);} private Component label(String id){ if(Set.of("mirror","worms","seal","heat_line","frost_line","fire_ward").contains(id))return tr(id); Catalog.Ability ability=Catalog.INSTANCE.ability(id); return ability==null?Component.literal(id):Component.translatable(ability.name());}
/**
 * Every command carries the nonce from the current snapshot. cast, cascade and study also close
 * the screen. Button text is cut to the button width minus 12 pixels (at least 12), while the
 * tooltip keeps the full label; full makes a row spanning the panel width.
 */
private void send(String action,String argument){ProphetNetwork.command(data.get("nonce").getAsString(),action,argument); if(Set.of("cast","cascade","study").contains(action))minecraft.gui.setScreen(null);} private Button button(Component label,int xx,int y,int width,Runnable action){Button b=addRenderableWidget(Button.builder(Component.literal(font.plainSubstrByWidth(label.getString(),Math.max(12,width-12))),v->action.run()).bounds(xx,y,width,20).build()); b.setTooltip(Tooltip.create(label)); return b;} private void full(String k,int y,Runnable act){button(tr(k),x+10,y,w-20,act);}
/**
 * The panel is at most 540 wide and centred, and each of the four tabs gets a quarter of the inner
 * width. count is the spell rows per page: for height 400, (400-175)/44 gives 5.
 */
protected void init(){build();} private void build(){ clearWidgets(); w=Math.min(540,width-16);x=(width-w)/2; String[]tabs={"white_tower_4_prophecy","white_tower_4_astral_grimoire","white_tower_4_prophecy_books","omens"}; int tw=(w-20)/4; for(int i=0;i<4;i++){int t=i;button(tr(tabs[i]),x+10+i*tw,43,tw-2,()->{tab=t;page=0;build();});} full("close",height-31,this::onClose); int count=Math.max(1,(height-175)/44);
// The six fixed commands wrap with floorMod. For height 200, rows is (200-120)/24 = 3, which makes
// two pages, so page 2 becomes 0.
if(tab==0){List<String>c=List.of("toggle","switch","inspect","reflect","visual","orbit");int rows=Math.max(1,(height-120)/24);page=Math.floorMod(page,Math.max(1,(c.size()+rows-1)/rows));for(int i=page*rows;i<Math.min(c.size(),(page+1)*rows);i++){String k=c.get(i);full(k,73+(i%rows)*24,()->send(k,""));}pager(c.size(),rows);return;}
// The page is clamped to the last page, and an empty list stays on page 0. For a known spell, the
// left button sends choose and the right sends equip; for an unknown one, both send study, and the
// tooltip shows its progress out of 60 s.
if(tab==1){JsonArray spells=data.getAsJsonArray("spells");page=Math.clamp(page,0,Math.max(0,(spells.size()-1)/count));for(int i=page*count;i<Math.min(spells.size(),(page+1)*count);i++){JsonObject r=spells.get(i).getAsJsonObject();String id=r.get("id").getAsString();int y=73+(i%count)*44;button(Component.literal((r.get("known").getAsBoolean()?"✓ ":"? ")+label(id).getString()),x+10,y,w/2-12,()->send(r.get("known").getAsBoolean()?"choose":"study",id));Button b=button(tr(r.get("known").getAsBoolean()?"equip":"study"),x+w/2,y,w/2-10,()->send(r.get("known").getAsBoolean()?"equip":"study",id));if(!r.get("known").getAsBoolean())b.setTooltip(Tooltip.create(Component.literal(tr("study_help").getString()+" ? "+r.get("progress").getAsInt()+"/60 s")));}button(tr("cast"),x+10,height-82,w/2-12,()->send("cast",""));button(tr("inspect"),x+w/2,height-82,w/2-10,()->send("inspect",""));pager(spells.size(),count);return;}
// labels and acts are parallel lists sharing one index: four book slots with "> " on the selected
// one, four modes, then show, queue and cascade. That is 11 entries, so height 300 gives n = 6 and
// two pages.
if(tab==2){ArrayList<Runnable>acts=new ArrayList<>();ArrayList<Component>labels=new ArrayList<>();for(int i=0;i<4;i++){int s=i;labels.add(Component.literal((data.get("selected").getAsInt()==i?"> ":"")+tr("book",i+1).getString()+": "+label(data.getAsJsonArray("formula").get(i).getAsString()).getString()+" / "+tr("mode."+data.getAsJsonArray("mode").get(i).getAsInt()).getString()+" ? "+bookStatus(i)));acts.add(()->send("slot",Integer.toString(s)));}for(int i=0;i<4;i++){int m=i;labels.add(tr("mode."+i));acts.add(()->send("mode",Integer.toString(m)));}for(String k:List.of("show","queue","cascade")){labels.add(k.equals("cascade")?Component.literal(tr(k).getString()+" ? "+cascadePreview().getString()):tr(k));acts.add(()->send(k,""));}int n=Math.max(1,(height-150)/24);page=Math.clamp(page,0,Math.max(0,(labels.size()-1)/n));for(int i=page*n;i<Math.min(labels.size(),(page+1)*n);i++)button(labels.get(i),x+10,73+(i%n)*24,w-20,acts.get(i));pager(labels.size(),n);return;}
// Omen entries are listed for reading only, and pressing one does nothing.
ArrayList<Component>labels=new ArrayList<>();ArrayList<Runnable>acts=new ArrayList<>();for(JsonElement e:data.getAsJsonArray("studyPowers")){String id=e.getAsString();labels.add(Component.literal(tr("study").getString()+": "+label(id).getString()));acts.add(()->send("study",id));}for(JsonElement e:data.getAsJsonArray("powers")){String id=e.getAsString();labels.add(Component.literal(tr("power").getString()+": "+label(id).getString()));acts.add(()->send("power",id));}for(JsonElement e:data.getAsJsonArray("omens")){labels.add(Component.literal(e.getAsString()));acts.add(()->{});}int n=Math.max(1,(height-150)/24);page=Math.clamp(page,0,Math.max(0,(labels.size()-1)/n));for(int i=page*n;i<Math.min(labels.size(),(page+1)*n);i++)button(labels.get(i),x+10,73+(i%n)*24,w-20,acts.get(i));pager(labels.size(),n);}
/**
 * A status starting with "cooldown:" (9 characters) shows the remainder in seconds; any other
 * status is a translation key. The preview adds the cost of the first spell row whose id matches
 * each cascaded slot. For cascade [0,2] with costs 3 and 5 it gives "1:A > 3:B | 8 SP".
 */
private String bookStatus(int i){String v=data.getAsJsonArray("bookStatus").get(i).getAsString();return v.startsWith("cooldown:")?v.substring(9)+" s":tr(v).getString();} private Component cascadePreview(){ArrayList<String>names=new ArrayList<>();int cost=0;for(JsonElement e:data.getAsJsonArray("cascade")){int s=e.getAsInt();String id=data.getAsJsonArray("formula").get(s).getAsString();names.add((s+1)+":"+label(id).getString());for(JsonElement rowEl:data.getAsJsonArray("spells")){JsonObject r=rowEl.getAsJsonObject();if(r.get("id").getAsString().equals(id)){cost+=r.get("cost").getAsInt();break;}}}return Component.literal(String.join(" > ",names)+" | "+cost+" SP");}
/**
 * Page count is the ceiling of size/count, at least 1, and a click moves forward with wrap-around.
 * With 11 entries and 6 per page, page 2 of 2 goes back to 1.
 */
private void pager(int size,int count){button(Component.literal("<  "+(page+1)+" / "+Math.max(1,(size+count-1)/count)+"  >"),x+10,height-56,w-20,()->{page=(page+1)%Math.max(1,(size+count-1)/count);build();});}
/**
 * The spell tab repeats build's count formula so each cost line lands 23 pixels below its row's
 * buttons. The screen does not pause the game.
 */
public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float pt){g.fill(x,7,x+w,height-7,0xF01B2134);g.text(font,title,x+10,15,0xFFE7CCA0,false);g.text(font,Component.literal(data.get("bodyName").getAsString()+" · "+data.get("charges").getAsInt()+"/5 · "+data.get("sp").getAsInt()+" SP · "+tr(data.get("defense").getAsInt()==1?"defense":"attack").getString()),x+10,29,0xFFBBDCE8,false);if(tab==2)g.text(font,Component.literal(font.plainSubstrByWidth(cascadePreview().getString(),w-24)),x+12,height-77,0xFFDFBF7D,false);if(tab==1){int count=Math.max(1,(height-175)/44);JsonArray spells=data.getAsJsonArray("spells");for(int i=page*count;i<Math.min(spells.size(),(page+1)*count);i++){JsonObject r=spells.get(i).getAsJsonObject();g.text(font,tr("cost",r.get("cost").getAsInt(),r.get("cooldown").getAsInt(),r.get("remaining").getAsInt()),x+12,96+(i%count)*44,0xFFE2D3B2,false);}}super.extractRenderState(g,mx,my,pt);}public boolean isPauseScreen(){return false;}}
