package render;

import rs.lib.mp.pixi.DisplayObject;
import v6.ItemSprite;

/**
 * The base for items whose view is an ItemSprite. On show it applies the style's tint color and
 * alpha. On refresh it first sets the sprite's content to getName and then reapplies the tint, so
 * the tint also covers the new content. Attaching and detaching do nothing; subclasses supply the
 * name and the sprite.
 */
public abstract class TintedItem extends BaseItem {
   private final void applyTint() {
      this.getDisplayObject().setMultColor(this.getStyle().getTintColor());
      this.getDisplayObject().setAlpha(this.getStyle().getAlphaValue());
   }

   @Override
   public void onAttach() {
   }

   @Override
   public void onDetach() {
   }

   @Override
   public DisplayObject getView() {
      return this.getDisplayObject();
   }

   @Override
   public void onShow() {
      this.applyTint();
   }

   @Override
   public void onRefresh() {
      this.getDisplayObject().setContent(this.getName());
      this.applyTint();
   }

   public abstract String getName();

   protected abstract ItemSprite getDisplayObject();
}
