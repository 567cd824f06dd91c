package mo.gov.dscc.model;

import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

/**
 * Base of anything shown as a pin on the map. The graphic and graphic id are the map's
 * bookkeeping: the graphic waits here until the layer gives it an id.
 */
public abstract class GGPin {
	/**
	 * -1 marks a pin that is not on the map layer yet.
	 */
	int graphicId = -1;
	Graphic graphic;

	public abstract GGString getCalloutTitle();

	public abstract Point getPoint();

	public abstract Symbol getSymbol();

	public Graphic getGraphic() {
		return graphic;
	}

	public int getGraphicId() {
		return graphicId;
	}

	public void setGraphic(Graphic graphic) {
		this.graphic = graphic;
	}

	public void setGraphicId(int graphicId) {
		this.graphicId = graphicId;
	}
}
