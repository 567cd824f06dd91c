/*
 * Shows a picture marker whose image is loaded from a URL. The constructor adds the graphic to the
 * overlay at once, still without a symbol, and registers for the shared asset's data
 * notifications. Once the image is available, the graphic gets a bitmap symbol of the given width
 * and height.
 */
package mo.gov.dscc.screens.map;

import android.graphics.Bitmap;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol;

import java.net.URL;
import java.util.Map;

import mo.gov.dscc.util.Ref;
import mo.gov.dscc.util.UrlAsset;

public class UrlImageGraphic implements UrlAsset.UrlAssetDataObserver {
    /**
     * Set through setWeak; when get returns null, the image update is skipped.
     */
    private Ref<GraphicsOverlay> layerRef = new Ref<>();
    private Graphic graphic;
    private float width;
    private float height;
    private final UrlAsset asset;

    public UrlImageGraphic(GraphicsOverlay layer,
                           Geometry geometry,
                           URL url,
                           float width,
                           float height,
                           Map<String, Object> attributes) {
        this.graphic = new Graphic(geometry, attributes);
        layerRef.setWeak(layer);
        this.width = width;
        this.height = height;
        asset = AssetManager.getInstance().getAsset(url);
        layer.getGraphics().add(graphic);
        asset.addDataObserver(this, true, true);
    }

    @Override
    public void urlAssetDataAvailabilityDidChange(UrlAsset asset) {
        if (asset.isDataAvailable()) {
            Bitmap bitmap = asset.getImage();
            GraphicsOverlay layer = layerRef.get();
            if (layer != null) {
                // The graphic is taken out, given its symbol and added back, so it is in the
                // overlay once, carrying the new symbol.
                layer.getGraphics().remove(graphic);
                PictureMarkerSymbol symbol = ImageSymbol.makeBitmapSymbol(bitmap, width, height);
                graphic.setSymbol(symbol);
                layer.getGraphics().add(graphic);
            }
        }
    }

    @Override
    public void urlAssetError(UrlAsset asset) {
        // errors are ignored
    }
}
