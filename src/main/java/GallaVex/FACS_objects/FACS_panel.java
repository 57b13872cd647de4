package GallaVex.FACS_objects;

import GallaVex.GUI.FACS_document;
import GallaVex.GUI.selectionBorder;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

import dorbeVan.customCursors;

/**
 * A panel on the document page (plot or statistics). With the selection tool a press selects it
 * (shift adds it to the selection), a drag moves the selection and a drag from the bottom-right
 * corner resizes the panel.
 */
public abstract class FACS_panel extends JPanel implements MouseListener, MouseMotionListener {

  protected FACS_document theDocument;
  private Integer zOrder = null;
  private boolean selected = false;
  private boolean resizing = false;
  /**
   * Last mouse position of a drag in page coordinates, null when no drag is going on.
   */
  private Point dragPoint = null;
  private static final int CORNER = 8;
  private static final int MIN_SIZE = 40;

  public void setFCS_Document(FACS_document paramDoc) {
    theDocument = paramDoc;
  }

  public void setFontSize(Float newSize) {
    setFont(getFont().deriveFont(newSize));
  }

  public Float getFontSize() {
    return getFont().getSize2D();
  }

  public abstract FACS_panel duplicate();

  /**
   * Kept until the document applies it after loading.
   */
  public void rememberZOrder(Integer paramZOrder) {
    zOrder = paramZOrder;
  }

  public Integer getRememberedZOrder() {
    return zOrder;
  }

  public void setSelected(boolean paramSelected) {
    selected = paramSelected;
    setBorder(selected ? new selectionBorder() : null);
    repaint();
  }

  public boolean isSelected() {
    return selected;
  }

  protected boolean selectionTool() {
    return theDocument != null && theDocument.getCurrentTool() == customCursors.selectionCursor;
  }

  private boolean inCorner(MouseEvent e) {
    return e.getX() >= getWidth() - CORNER && e.getY() >= getHeight() - CORNER;
  }

  private Point pagePoint(MouseEvent e) {
    return new Point(getX() + e.getX(), getY() + e.getY());
  }

  @Override
  public void mousePressed(MouseEvent e) {
    if (!selectionTool()) {
      return;
    }
    // Clears shape selection on every plot, so selecting a panel never leaves a region, quadrant
    // or marker selected.
    theDocument.clearShapeSelection();
    if (e.isShiftDown()) {
      theDocument.addToSelection(this);
    } else if (!selected) {
      theDocument.select(this);
    }
    // Decided once at the press: a resize stays a resize even after the pointer leaves the corner.
    resizing = inCorner(e);
    // Page coordinates, because moving the panel shifts its own origin and panel-relative points
    // would distort the next delta.
    dragPoint = pagePoint(e);
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    if (dragPoint == null) {
      return;
    }
    Point now = pagePoint(e);
    int dx = now.x - dragPoint.x, dy = now.y - dragPoint.y;
    if (resizing) {
      // Never smaller than MIN_SIZE: a width of 50 dragged by -30 becomes 40.
      setBounds(getX(), getY(), Math.max(MIN_SIZE, getWidth() + dx), Math.max(MIN_SIZE, getHeight() + dy));
      validate();
    } else {
      theDocument.moveSelection(dx, dy);
    }
    dragPoint = now;
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    if (dragPoint != null) {
      dragPoint = null;
      // Reached only after a press made with the selection tool.
      theDocument.pageChanged();
    }
  }

  @Override
  public void mouseMoved(MouseEvent e) {
    setCursor(selectionTool() && inCorner(e) ? Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR) : null);
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    // press and release do the work
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    // nothing to show on entering
  }

  @Override
  public void mouseExited(MouseEvent e) {
    // nothing to show on leaving
  }
}
