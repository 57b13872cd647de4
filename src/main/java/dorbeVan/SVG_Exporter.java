package dorbeVan;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Graphics2D adapter that turns drawing calls into SVG DOM elements appended under the current
 * node. Drawing state (font, paint, stroke, hints, transform) lives in a small off-screen
 * Graphics2D; only colour and the text orientation flag are tracked here.
 */
public class SVG_Exporter extends Graphics2D{

	/**
	 * Node that drawing calls append to. The constructor's argument and newSVG set it, and it must
	 * belong to a Document, since every add* helper calls getOwnerDocument on it.
	 */
	private  Node theNode;
	/**
	 * Holds one level only: a second newSVG overwrites it, so returnToParentNode after nested
	 * calls lands on the latest parent, not the outermost one.
	 */
	private  Node parentNode;
	
	private Color currentColor = Color.BLACK;
	/**
	 * Components of currentColor, cached by setColor. fillRect uses them; lines, polygons and text
	 * use fixed black instead.
	 */
	private int r;
	private int g;
	private int b;
	
	private Graphics2D graph;	

	/**
	 * False after rotate(double) until setTransform resets it. drawString then writes text rotated
	 * by -90 degrees.
	 */
	private boolean horizontal = true;
	
	

	public SVG_Exporter(Node parent){	
		theNode = parent;
		// The 2x2 image exists only to supply a real Graphics2D for fonts, metrics, render context
		// and state. Nothing drawn on it reaches the SVG.
		graph = new BufferedImage(2, 2, BufferedImage.TYPE_4BYTE_ABGR).createGraphics();
		
	}
	
	public void setNode(Node newNode){
		theNode = newNode;
	}
	
	
	
	
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#addRenderingHints(java.util.Map)
	 */
	public void addRenderingHints(Map<?, ?> hints) {	
		graph.addRenderingHints(hints);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#clearRect(int, int, int, int)
	 */
	public void clearRect(int x, int y, int width, int height) {
		System.out.println("clearRect not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#clip(java.awt.Shape)
	 */
	public void clip(Shape s) {
		 System.out.println("clip not implemented");     
	}
	
	/**
	 * Before any newSVG call parentNode is null, so this would leave theNode null and the next
	 * drawing call would fail.
	 */
	public void returnToParentNode(){
		theNode = parentNode;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#clipRect(int, int, int, int)
	 */
	public void clipRect(int x, int y, int width, int height) {
		System.out.println("clipRect not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#copyArea(int, int, int, int, int, int)
	 */
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		System.out.println("copyArea not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#create()
	 */
	public Graphics create() {
		System.out.println("create not implemented");  
		return null;
		
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#dispose()
	 */
	public void dispose() {
		graph.dispose();
	}
	
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#draw(java.awt.Shape)
	 */
	public void draw(Shape s) {
		System.out.println("draw shape not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawArc(int, int, int, int, int, int)
	 */
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		System.out.println("drawArc not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawGlyphVector(java.awt.font.GlyphVector, float, float)
	 */
	public void drawGlyphVector(GlyphVector g, float x, float y) {
		System.out.println("drawGlyph not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawImage(java.awt.Image, java.awt.geom.AffineTransform, java.awt.image.ImageObserver)
	 */
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		System.out.println("drawImage 1 not implemented");  
		return false;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawImage(java.awt.image.BufferedImage, java.awt.image.BufferedImageOp, int, int)
	 */
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		System.out.println("drawImage 2 not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawImage(java.awt.Image, int, int, java.awt.image.ImageObserver)
	 */
	public boolean drawImage(Image img, int offsetX, int offsetY, ImageObserver observer) {
		// Only BufferedImage input is exported. Any other Image returns true without drawing
		// anything, as if drawing had finished.
		BufferedImage bi = null;
		if(img instanceof BufferedImage){
			bi = (BufferedImage)img;

			// All pixels of one image go into a single <g> element, so the image forms one
			// subtree.
			Node group = addGroup(theNode);
			// getRGB returns ARGB: a pixel with alpha 0 is fully transparent, whatever its colour,
			// and 0xffffffff is opaque white. Both are skipped as background. Any other alpha,
			// including partial transparency, is emitted fully opaque.
			int transparentAlpha = 0;
			int whitePixel  = 0xffffffff;
			for(int x = 0, width = bi.getWidth() ; x < width ; ++x){
				for(int y = 0, height = bi.getHeight() ; y < height ; ++y){
					int dot = bi.getRGB(x, y);
					
					if(dot != whitePixel && (dot >>> 24) != transparentAlpha){
						// new Color(int) ignores the alpha byte, so only RGB reaches the rect
						// fill.
						Color c = new Color(dot);
						// Emits one 1x1 rect per kept pixel. A 100x100 image with no background
						// pixels produces 10,000 rect elements.
						addDot(group, offsetX+x, offsetY+y,c.getRed(), c.getGreen(), c.getBlue());	
					}
				}	
			}//end for x
		

		}else return true; //stop drawing image if not a buffered image	
		return true;
		
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawImage(java.awt.Image, int, int, int, int, java.awt.image.ImageObserver)
	 */
	public boolean drawImage(Image img, int x, int y, int width, int height,
			ImageObserver observer) {
		System.out.println("drawImage 4 not implemented");
		return false;
	} 
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawImage(java.awt.Image, int, int, java.awt.Color, java.awt.image.ImageObserver)
	 */
	public boolean drawImage(Image img, int x, int y, Color bgcolor,
			ImageObserver observer) {
		System.out.println("drawImage 5 not implemented");  
		return false;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawImage(java.awt.Image, int, int, int, int, java.awt.Color, java.awt.image.ImageObserver)
	 */
	public boolean drawImage(Image img, int x, int y, int width, int height,
			Color bgcolor, ImageObserver observer) {
		System.out.println("drawImage 6 not implemented");  
		return false;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawImage(java.awt.Image, int, int, int, int, int, int, int, int, java.awt.image.ImageObserver)
	 */
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		System.out.println("drawImage 7 not implemented");  
		return false;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawImage(java.awt.Image, int, int, int, int, int, int, int, int, java.awt.Color, java.awt.image.ImageObserver)
	 */
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, Color bgcolor,
			ImageObserver observer) {
		System.out.println("drawImage 8 not implemented");  
		return false;
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawLine(int, int, int, int)
	 */
	public void drawLine(int x1, int y1, int x2, int y2) {
		// The line stroke is always black and ignores currentColor and the stroke set on graph.
		addLine(theNode, x1, y1,  x2, y2);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawOval(int, int, int, int)
	 */
	public void drawOval(int x, int y, int width, int height) {
		System.out.println("drawOval not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawPolygon(int[], int[], int)
	 */
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		// The outline is black with fill="none". The polygon is closed by repeating the first
		// point.
		addPolygon(theNode, xPoints, yPoints, nPoints, false);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawPolyline(int[], int[], int)
	 */
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		System.out.println("drawPolyline not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawRenderableImage(java.awt.image.renderable.RenderableImage, java.awt.geom.AffineTransform)
	 */
	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		System.out.println("drawRenderableImage 1 not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawRenderedImage(java.awt.image.RenderedImage, java.awt.geom.AffineTransform)
	 */
	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		System.out.println("drawRenderableImage 2 not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawRoundRect(int, int, int, int, int, int)
	 */
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth,	int arcHeight) {
		System.out.println("drawRoundRect not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawString(java.lang.String, int, int)
	 */
	public void drawString(String str, int x, int y) {
		// Font size comes from graph's font, but the SVG text always uses sans-serif and black.
		addText(theNode, x, y, graph.getFont().getSize2D(), horizontal, str);

	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawString(java.lang.String, float, float)
	 */
	public void drawString(String str, float x, float y) {
		addText(theNode, x, y, graph.getFont().getSize2D(), horizontal, str);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawString(java.text.AttributedCharacterIterator, int, int)
	 */
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		System.out.println("drawString 3 not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#drawString(java.text.AttributedCharacterIterator, float, float)
	 */
	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		System.out.println("drawString 4 not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#fill(java.awt.Shape)
	 */
	public void fill(Shape s) {		
		System.out.println("fill not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#fillArc(int, int, int, int, int, int)
	 */
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		System.out.println("fillArc not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#fillOval(int, int, int, int)
	 */
	public void fillOval(int x, int y, int width, int height) {
		System.out.println("fillOval not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#fillPolygon(int[], int[], int)
	 */
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		// The fill attribute is left unset, so SVG's default black fill applies, regardless of
		// currentColor.
		addPolygon(theNode, xPoints, yPoints, nPoints, true);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#fillRect(int, int, int, int)
	 */
	public void fillRect(int x, int y, int width, int height) {
		// The only fill that uses the colour set by setColor.
		addRect(theNode, x, y, width, height, r, g, b);
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#fillRoundRect(int, int, int, int, int, int)
	 */
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		System.out.println("fillRoundRect not implemented");  
	}

	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#getBackground()
	 */
	public Color getBackground() {
		return graph.getBackground();
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#setBackground(java.awt.Color)
	 */
	public void setBackground(Color color) {
		graph.setBackground(color);
	}


	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#getClip()
	 */
	public Shape getClip() {
		System.out.println("getClip not implemented");  
		return null;
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#setClip(java.awt.Shape)
	 */
	public void setClip(Shape clip) {
				System.out.println("setClip not implemented");     
	
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#getClipBounds()
	 */
	public Rectangle getClipBounds() {
		System.out.println("getClipBounds not implemented");  
		return null;
	
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#getColor()
	 */
	public Color getColor() {
		return currentColor;
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#setColor(java.awt.Color)
	 */
	public void setColor(Color c) {
		// A null argument throws NullPointerException here, after currentColor has already been
		// set to null.
		currentColor =  c;
		r = c.getRed();
		g = c.getGreen();
		b = c.getBlue();
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#getComposite()
	 */
	public Composite getComposite() {
		System.out.println("getComposite not implemented");  
		return null;
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#setComposite(java.awt.Composite)
	 */
	public void setComposite(Composite comp) {
				System.out.println("setComposite not implemented");     
	
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#getDeviceConfiguration()
	 */
	public GraphicsConfiguration getDeviceConfiguration() {
		return graph.getDeviceConfiguration();
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#getFont()
	 */
	public Font getFont() {
		return graph.getFont();
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#setFont(java.awt.Font)
	 */
	public void setFont(Font font) {
		graph.setFont(font);
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#getFontMetrics(java.awt.Font)
	 */
	public FontMetrics getFontMetrics(Font f) {
		return graph.getFontMetrics(f);
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#getFontRenderContext()
	 */
	public FontRenderContext getFontRenderContext() {
		return graph.getFontRenderContext();
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#getPaint()
	 */
	public Paint getPaint() {
		return graph.getPaint();
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#setPaint(java.awt.Paint)
	 */
	public void setPaint(Paint paint) {
		// A plain colour is also the colour that fillRect and getColor use.
		if (paint instanceof Color) {
			setColor((Color) paint);
		}
		graph.setPaint(paint);
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#getRenderingHint(java.awt.RenderingHints.Key)
	 */
	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return graph.getRenderingHint(hintKey);
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#getRenderingHints()
	 */
	public RenderingHints getRenderingHints() {
		return graph.getRenderingHints();
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#setRenderingHints(java.util.Map)
	 */
	public void setRenderingHints(Map<?, ?> hints) {
		graph.setRenderingHints(hints);
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#getStroke()
	 */
	public Stroke getStroke() {
		return graph.getStroke();
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#setStroke(java.awt.Stroke)
	 */
	public void setStroke(Stroke s) {
		graph.setStroke(s);
	}
	
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#getTransform()
	 */
	public AffineTransform getTransform() {
		return graph.getTransform();
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#setTransform(java.awt.geom.AffineTransform)
	 */
	public void setTransform(AffineTransform Tx) {
		graph.setTransform(Tx);
		// Any explicit transform, including one that rotates, marks text as horizontal again.
		horizontal=true;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#setXORMode(java.awt.Color)
	 */
	public void setXORMode(Color c1) {
		graph.setXORMode(c1);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#hit(java.awt.Rectangle, java.awt.Shape, boolean)
	 */
	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		return graph.hit(rect, s, onStroke);
	}

	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#rotate(double)
	 */
	public void rotate(double theta) {
		graph.rotate(theta);
		// Only this overload flags rotation. rotate(theta, x, y), scale and shear change graph but
		// not text orientation, and the angle itself is ignored: any rotation is written as -90
		// degrees.
		horizontal = false;
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#rotate(double, double, double)
	 */
	public void rotate(double theta, double x, double y) {
		graph.rotate(theta,x,y);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#scale(double, double)
	 */
	public void scale(double sx, double sy) {
		graph.scale(sx,sy);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#setClip(int, int, int, int)
	 */
	public void setClip(int x, int y, int width, int height) {
		graph.setClip(x, y, width, height);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#setPaintMode()
	 */
	public void setPaintMode() {
		// Resets graph's paint to the current colour; the XOR colour set earlier is not tracked in
		// the SVG output.
		graph.setPaint(currentColor);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#setRenderingHint(java.awt.RenderingHints.Key, java.lang.Object)
	 */
	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		graph.setRenderingHint(hintKey, hintValue);
	}
	
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#shear(double, double)
	 */
	public void shear(double shx, double shy) {
		graph.shear(shx, shy);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#transform(java.awt.geom.AffineTransform)
	 */
	public void transform(AffineTransform Tx) {
		System.out.println("transform not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#translate(int, int)
	 */
	public void translate(int x, int y) {
		System.out.println("translate 1 not implemented");  
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Graphics2D#translate(double, double)
	 */
	public void translate(double tx, double ty) {
		System.out.println("translate 2 not implemented");  
	}
		
	
	
	
	
	/** OTHER METHODS **/
	
	public void newSVG(float x, float y, float width, float height){
		// Saves the current node so returnToParentNode can come back to it after drawing inside
		// the nested svg.
		parentNode = theNode;
		Node newNode = addSVG(parentNode, x, y, width, height);
		// addSVG already appends newNode to parentNode. Appending the same node again through DOM
		// appendChild moves it to the end, so it stays a single child.
		parentNode.appendChild(newNode);
		theNode = newNode;
	
	}
	
	

	
	/**
	 * Coordinates are written with String.valueOf(float), so integer input appears as "10.0".
	 */
	private static void addLine(Node parent, float start_x, float start_y, float end_x, float end_y){
		Element newNode = parent.getOwnerDocument().createElement("line");
		newNode.setAttribute("x1", String.valueOf(start_x));
		newNode.setAttribute("y1", String.valueOf(start_y));
		newNode.setAttribute("x2", String.valueOf(end_x));
		newNode.setAttribute("y2", String.valueOf(end_y));
		newNode.setAttribute("stroke", "black");		
		parent.appendChild(newNode);
	
	}
	
	private static void addPolygon(Node parent, int [] x, int [] y, int n, boolean fill){
		Element newNode = parent.getOwnerDocument().createElement("polygon");
		if(!fill)newNode.setAttribute("fill", "none");
		newNode.setAttribute("stroke", "black");
		
		StringBuilder points = new StringBuilder();
		// Each point is followed by a comma, then the first point is repeated to close the shape.
		// For (0,0),(5,0),(5,5) this gives "0,0,5,0,5,5,0,0". Requires n >= 1 and both arrays of
		// length >= n.
		for(int i = 0 ; i < n ; ++i){			
			points.append(x[i]);
			points.append(",");
			points.append(y[i]);
			points.append(",");			
		}	
		points.append(x[0]);
		points.append(",");
		points.append(y[0]);

		newNode.setAttribute("points", points.toString());		
		parent.appendChild(newNode);
	
	}
	
	/**
	 * One pixel becomes a 1x1 filled rect at the given position.
	 */
	private static void addDot(Node parent, float start_x, float start_y, int color_r , int color_g, int color_b){
		addRect(parent,start_x,start_y,1,1,color_r,color_g,color_b);
		
	}
	
	private static void addDot(Node parent, float start_x, float start_y){
		addRect(parent,start_x,start_y,1,1,0,0,0);
		
	}
	
	private static void addRect(Node parent, float start_x, float start_y, float width, float height, int color_r , int color_g, int color_b){
		Element newNode = parent.getOwnerDocument().createElement("rect");
		newNode.setAttribute("x", String.valueOf(start_x));
		newNode.setAttribute("y", String.valueOf(start_y));
		newNode.setAttribute("width", String.valueOf(width));
		newNode.setAttribute("height", String.valueOf(height));	
		newNode.setAttribute("fill", "rgb(" + color_r + "," + color_g + "," + color_b + ")");
		
		parent.appendChild(newNode);
		
	}
	
	public static void addText(Node parent,  float start_x, float start_y, float fontSize, boolean horizontal, String text){
		Element newNode = parent.getOwnerDocument().createElement("text");
		newNode.setAttribute("font-family", "sans-serif");
		newNode.setAttribute("font-size", String.valueOf(fontSize));
		newNode.setAttribute("fill", "rgb(0,0,0)");
		// Rotated text: the coordinates are mapped as (x, y) -> (y, -x), then rotate(-90) about
		// the new point is applied. For example, (10, 20) becomes x=20, y=-10.
		if(!horizontal){
			float y_temp = -start_x;
			start_x = start_y;
			start_y = y_temp;
			newNode.setAttribute("transform","rotate(-90,"+String.valueOf(start_x)+","+String.valueOf(start_y)+")" );
		}
		
		newNode.setAttribute("x", String.valueOf(start_x));
		newNode.setAttribute("y", String.valueOf(start_y));		
		newNode.setTextContent(text);
	
		parent.appendChild(newNode);
				
	}
	
	private static Node addGroup(Node parent){
		
		Node newNode = parent.getOwnerDocument().createElement("g");
		parent.appendChild(newNode);
	
		return newNode;
				
	}
	
	/**
	 * Nested svg positioned inside its parent's coordinate space. It is already appended when
	 * returned.
	 */
	public static Node addSVG(Node parent, float start_x , float start_y, float width , float height){
	
		Element newNode = parent.getOwnerDocument().createElement("svg");		

		newNode.setAttribute("x", String.valueOf(start_x));
		newNode.setAttribute("y", String.valueOf(start_y));
		newNode.setAttribute("width", String.valueOf(width));
		newNode.setAttribute("height", String.valueOf(height));		
	
		parent.appendChild(newNode);

		return newNode;

	}
	
	//create svg node
	public static Node addSVG(Document XML_doc, int width, int height){
		
		Element rootNode = XML_doc.createElement("svg");		
		rootNode.setAttribute("xmlns","http://www.w3.org/2000/svg");
		
		rootNode.setAttribute("width", String.valueOf(width));
		rootNode.setAttribute("height", String.valueOf(height));
		return rootNode;

	}
	
	/**
	 * Draws a grid of text.length rows by text[0].length columns inside the given box. All rows
	 * are assumed to have text[0]'s length. An empty array fails on text[0].
	 */
	public static void addTable(Node parent , float x, float y, float width, float height, String[][] text, float fontSize){

		Element newNode = parent.getOwnerDocument().createElement("g");
		parent.appendChild(newNode);
		
		float rowHeight = height/text.length;
		// Baseline offset to roughly centre text in a row. For rowHeight 20 and fontSize 12 this
		// gives 10 + 3 = 13.
		float y_adjust = rowHeight/2 + fontSize/4; //to vertically center text
		float colWidth = width/text[0].length;
		
		// Uses <= so the closing bottom and right border lines are drawn too. The inner loop adds
		// every vertical line again on each row, so each vertical line appears rows+1 times.
		for(int i = 0; i <= text.length ; i++){
			//horizontal line
			int currentY = (int) (y + i * rowHeight);
			addLine(newNode, x, currentY, x+width, currentY);
			
			for(int j = 0; j <= text[0].length ; j++){
				//vertical line
				int currentX = (int) (x + j * colWidth);
				addLine(newNode, currentX, y, currentX, y+height);
				
				//text
				if(i < text.length && j < text[0].length){
					// Text sits 2 units right of the cell's left line and is always horizontal.
					addText(newNode, currentX + 2, currentY + y_adjust, fontSize, true, text[i][j]);
				}
			}
		}
		
		
	}
	
	
	
}
