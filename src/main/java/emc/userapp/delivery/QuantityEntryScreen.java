/*
 * Records a delivered or short quantity for one item of a trip line and spreads it over that
 * item's stored detail rows. The constructor loads the matching TripDetails rows, plus the item's
 * Transfers rows for deliveries. It sums their required, delivered and short quantities into
 * fields and then builds the view. The OK handler checks an entry against those sums, may ask the
 * user for corrected totals, then refills and saves each row and marks the trip line completed
 * once every detail row of the line is scanned out. Both buttons end in goHome, which picks the
 * next screen from the detail type and the shortage flag.
 */
package emc.userapp.delivery;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;

import com.codename1.compat.java.util.Objects;
import com.codename1.components.SpanLabel;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen built for one item and one detail type. Its totals are read once in the constructor and
 * are not refreshed while it is shown.
 */
public class QuantityEntryScreen extends BaseScreen {
   /**
    * When true, the entry counts as short quantity and a shortage reason is asked for. It also
    * steers goHome to the shortage screen.
    */
   private boolean isShortage;
   /**
    * Detail type used by the first query and by goHome. Only "Collections" and "Deliveries" lead
    * to another screen.
    */
   private String detailType;
   private TripLines tripLine;
   /**
    * Sum of requiredQuantity over details, computed in the constructor. The OK handler compares
    * every entry against it.
    */
   private Double requiredTotal;
   /**
    * Sums of the saved scanned out and scanned short quantities, with null counted as zero.
    */
   private Double deliveredTotal;
   private Double shortageTotal;
   /**
    * Rows being filled: the item's rows of this type, plus its Transfers rows for deliveries.
    * After a save the field is replaced by every row of the trip line.
    */
   private List<TripDetails> details;

   /**
    * The title says "Shortage" when shortage is set, but rows are still selected by type, so a
    * shortage is spread over the rows of that type.
    */
   public QuantityEntryScreen(TripLines line, String type, String itemName, boolean shortage) {
      super((shortage ? "Shortage" : type) + " - " + itemName, true, false);
      this.tripLine = line;
      this.detailType = type;
      this.isShortage = shortage;
      // Rows are matched on trip, line number, detail type and item, so only this item's rows of
      // the given type are loaded.
      QueryBuilder builder = new QueryBuilder(StatementType.SELECT, TripDetails.class);
      builder.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, line.tripId.get());
      builder.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, line.lineNumber.get());
      builder.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, type);
      builder.addCondition(TripDetails.class, "itemId", ComparisonOperator.EQUALS, itemName);
      this.details = null;

      // A failed select is swallowed and leaves details null, which the next step turns into an
      // empty list, so all totals become zero.
      try {
         this.details = AppBootstrap.getDatabase().select(builder, TripDetails.class);
      } catch (WrappedException ignored) {
      }

      if (this.details == null) {
         this.details = new ArrayList<>();
      }

      // Deliveries also take in the Transfers rows of the same item, so one entry is spread over
      // both kinds. A failed or empty select adds nothing.
      if (type.equals("Deliveries")) {
         builder = new QueryBuilder(StatementType.SELECT, TripDetails.class);
         builder.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, line.tripId.get());
         builder.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, line.lineNumber.get());
         builder.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Transfers");
         builder.addCondition(TripDetails.class, "itemId", ComparisonOperator.EQUALS, itemName);
         List<TripDetails> transfers = null;

         try {
            transfers = AppBootstrap.getDatabase().select(builder, TripDetails.class);
         } catch (WrappedException ignored) {
         }

         if (transfers != null && !transfers.isEmpty()) {
            this.details.addAll(transfers);
         }
      }

      this.requiredTotal = 0.0;
      this.deliveredTotal = 0.0;
      this.shortageTotal = 0.0;

      // Example: rows with required 4 and 6, delivered 3 and null, and short 1 and null give
      // required 10, delivered 3 and short 1.
      for (TripDetails det : this.details) {
         this.requiredTotal = this.requiredTotal + det.requiredQuantity.<Double>get();
         this.deliveredTotal = this.deliveredTotal + (det.scannedOutQuantity.<Double>get() == null ? 0.0 : det.scannedOutQuantity.<Double>get());
         this.shortageTotal = this.shortageTotal + (det.scannedShortQuantity.<Double>get() == null ? 0.0 : det.scannedShortQuantity.<Double>get());
      }

      // prepareView reads the totals, so it has to run after the sums above.
      this.prepareView();
      this.revalidate();
   }

   /**
    * Builds a scrollable column with the totals and the quantity field, and puts the OK and Back
    * buttons at the bottom. All saving happens in the OK listener.
    */
   @Override
   protected void prepareView() {
      BoxLayout topLayout = new BoxLayout(BoxLayout.Y_AXIS);
      Container topContainer = new Container(topLayout);
      topContainer.setScrollableY(true);
      // intValue truncates, so a total of 2.5 is shown as 2.
      topContainer.add(new SpanLabel("Required : " + this.requiredTotal.intValue()));
      topContainer.add(new SpanLabel("Delivered: " + this.deliveredTotal.intValue()));
      topContainer.add(new SpanLabel("Short: " + this.shortageTotal.intValue()));
      topContainer.add(new SpanLabel("Quantity"));
      TextField quantityField = new TextField() {
         // Clears a zero default when the field gains focus so the user can type at once. Any
         // other text is kept.
         @Override
         protected void focusGained() {
            if (this.getText().equalsIgnoreCase("0.0") || this.getText().equalsIgnoreCase("0")) {
               this.setText("");
            }

            super.focusGained();
         }

         @Override
         public void setText(String string) {
            // Commas are turned into dots so that Double.valueOf can parse a decimal comma. Each
            // change also calls revalidate on the screen.
            super.setText(StringUtil.replaceAll(string, ",", "."));
            QuantityEntryScreen.this.revalidate();
         }
      };
      // DECIMAL only constrains input, so the parse below still catches text that is not a number.
      quantityField.setConstraint(TextArea.DECIMAL);
      Button okButton = new Button("OK");
      // Handles an entry in stages: parse, check it against the totals or prompt for corrected
      // totals, ask for an optional reason, refill and save the rows, recheck the whole line, then
      // goHome.
      okButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            // Text that is not a number is refused as an empty field is.
            if (!quantityField.getText().isEmpty() && quantityField.getText() != null) {
               Double qty;
               try {
                  qty = Double.valueOf(quantityField.getText());
               } catch (NumberFormatException notNumber) {
                  Dialogs.showMessage("Entered Quantity", "Please enter the quantity.");
                  return;
               }
               // deliveredQty and shortageQty end up as the item's new totals across all its rows.
               // They are only used once isValidData is set.
               double deliveredQty = 0.0;
               double shortageQty = 0.0;
               boolean isValidData = false;
               // set once the user confirmed new totals that replace the saved quantities
               boolean shouldClear = false;
               // The normal path is taken when the new entry plus both saved totals stays within
               // the required total. The entry is then added to the saved total of its own kind.
               // For example, with required 10, delivered 4 and short 2, an entry of 3 gives
               // delivered 7 and short 2.
               if (!(qty + QuantityEntryScreen.this.deliveredTotal + QuantityEntryScreen.this.shortageTotal > QuantityEntryScreen.this.requiredTotal)) {
                  deliveredQty = QuantityEntryScreen.this.deliveredTotal;
                  shortageQty = QuantityEntryScreen.this.shortageTotal;
                  if (QuantityEntryScreen.this.isShortage) {
                     shortageQty += qty;
                  } else {
                     deliveredQty += qty;
                  }

                  isValidData = true;
               } else {
                  // Overflow path: the user is asked for the total of the entered kind, and the
                  // other kind is derived as required minus that total.
                  String finalQuantityStr = null;
                  Double finalQuantity = null;
                  if (!QuantityEntryScreen.this.isShortage) {
                     // The prompt is offered only when the entry fits beside the saved total of
                     // its own kind; otherwise it is refused. Example: required 10, delivered 6,
                     // short 2, entry 3: 11 exceeds 10 but 9 does not, so the user is asked.
                     if (qty + QuantityEntryScreen.this.deliveredTotal <= QuantityEntryScreen.this.requiredTotal) {
                        Dialogs.showMessage("Quantity", "Adding " + qty.intValue() + " to the delivery quantity will take the total delivered to " + (qty.intValue() + QuantityEntryScreen.this.deliveredTotal.intValue()) + ". That plus the " + QuantityEntryScreen.this.shortageTotal + " items that can't be delivered will exceed the required quantity.");
                        finalQuantityStr = Dialogs.promptText(
                           "Quantity",
                           "Please input the total quantity that you are delivering at the customer.",
                           2
                        );
                        if (DataUtils.isBlank(finalQuantityStr)) {
                           return;
                        }

                        try {
                           finalQuantity = Double.valueOf(finalQuantityStr);
                           // A total equal to required passes. Continuing the example, a total of
                           // 9 gives a difference of 1 which, once confirmed, becomes the new
                           // short total.
                           if (!(finalQuantity > QuantityEntryScreen.this.requiredTotal)) {
                              if (!Dialogs.askYesNo("Quantity", "Are you sure you are delivering " + finalQuantity.intValue() + " items at the customer")) {
                                 Dialogs.showMessage("Quantity", "Please double check the quantities you have delivered.");
                                 return;
                              }

                              // When the total equals required, shortageQty stays 0.0, so the
                              // confirmed totals drop any saved shortage.
                              if (QuantityEntryScreen.this.requiredTotal - finalQuantity > 0.0) {
                                 Double difference = QuantityEntryScreen.this.requiredTotal - finalQuantity;
                                 if (!Dialogs.askYesNo("Quantity", "So there is " + difference + " items that you can't deliver?")) {
                                    Dialogs.showMessage("Quantity", "Please double check the quantities you have delivered.");
                                    return;
                                 }

                                 shortageQty = difference;
                              }

                              // shouldClear makes the loops below ignore every saved row quantity,
                              // since these values are totals and not increments.
                              shouldClear = true;
                              deliveredQty = finalQuantity;
                              isValidData = true;
                           } else {
                              Dialogs.showMessage("Quantity", "The quantity may not exceed the Required Quantity.");
                           }
                        } catch (NumberFormatException ignored) {
                           // A confirmed total that is not a number ends the handler without a
                           // message and without saving.
                           return;
                        }
                     } else {
                        // The entry plus the saved delivered total already exceeds required, so
                        // nothing is saved and the screen stays open.
                        Dialogs.showMessage("Quantity", "Quantity may not exceed the required quantity.");
                     }
                  } else if (qty + QuantityEntryScreen.this.shortageTotal <= QuantityEntryScreen.this.requiredTotal) {
                     Dialogs.showMessage("Quantity", "Adding " + qty.intValue() + " to the shortage quantity will take the total shortages to " + (qty.intValue() + QuantityEntryScreen.this.shortageTotal.intValue()) + ". That plus the " + QuantityEntryScreen.this.deliveredTotal.intValue() + " items already delivered will exceed the required quantity.");
                     finalQuantityStr = Dialogs.promptText(
                        "Quantity",
                        "Please input the total quantity that you are unable to deliver at the customer.",
                        2
                     );
                     if (DataUtils.isBlank(finalQuantityStr)) {
                        return;
                     }

                     try {
                        finalQuantity = Double.valueOf(finalQuantityStr);
                        if (!(finalQuantity > QuantityEntryScreen.this.requiredTotal)) {
                           if (!Dialogs.askYesNo("Quantity", "Are you sure you are unable to deliver " + finalQuantity.intValue() + " items at the customer")) {
                              Dialogs.showMessage("Quantity", "Please double check the quantities you can't deliver.");
                              return;
                           }

                           if (QuantityEntryScreen.this.requiredTotal - finalQuantity > 0.0) {
                              Double difference = QuantityEntryScreen.this.requiredTotal - finalQuantity;
                              if (!Dialogs.askYesNo("Quantity", "So there is " + difference + " items that you have delivered already?")) {
                                 Dialogs.showMessage("Quantity", "Please double check the quantities you can't deliver.");
                                 return;
                              }

                              shouldClear = true;
                              shortageQty = finalQuantity;
                              deliveredQty = difference;
                           } else {
                              // A short total equal to required leaves deliveredQty at 0.0, so
                              // every unit of the item is recorded as short.
                              shouldClear = true;
                              shortageQty = finalQuantity;
                           }

                           isValidData = true;
                        } else {
                           Dialogs.showMessage("Quantity", "The quantity may not exceed the Required Quantity.");
                        }
                     } catch (NumberFormatException ignored) {
                        return;
                     }
                  } else {
                     // The entry plus the saved short total already exceeds required, so nothing
                     // is saved.
                     Dialogs.showMessage("Quantity", "Quantity may not exceed the required quantity.");
                  }
               }

               // Reached only once new totals are set. Every earlier return leaves the rows
               // unsaved.
               if (isValidData) {
                  String reason = null;
                  // The reason is asked for after the quantities are settled. A blank reason
                  // cancels the whole entry with nothing saved.
                  if (QuantityEntryScreen.this.isShortage) {
                     reason = ReasonDialog.promptReason();
                     if (DataUtils.isBlank(reason)) {
                        return;
                     }

                     Dialogs.showMessage("Shortage", "Please note that the shortage reason will apply to all " + shortageQty + " items.");
                  }

                  // A row that is already fully accounted for keeps its saved quantities, and they
                  // are taken off the running totals first, so the rows with room left share only
                  // the remainder, before or after it in the list. With shouldClear set, every
                  // saved quantity counts as zero and all rows are refilled from the confirmed
                  // totals.
                  for (TripDetails det : QuantityEntryScreen.this.details) {
                     // A null required quantity counts as zero in both loops.
                     Double requiredLine = det.requiredQuantity.get() == null ? 0.0 : det.requiredQuantity.get();
                     Double deliveredLine = det.scannedOutQuantity.get() != null && !shouldClear ? det.scannedOutQuantity.get() : 0.0;
                     Double shortageLine = det.scannedShortQuantity.get() != null && !shouldClear ? det.scannedShortQuantity.get() : 0.0;
                     if (!(requiredLine > deliveredLine + shortageLine)) {
                        deliveredQty -= deliveredLine;
                        shortageQty -= shortageLine;
                     }
                  }

                  // This pass refills each open row from the remaining totals, shortage first and
                  // then delivered in the room the shortage leaves. Example: open rows with
                  // required 4 and 6 and totals of short 1 and delivered 9: the first gets short 1
                  // and delivered 3, the second short 0 and delivered 6.
                  for (TripDetails det : QuantityEntryScreen.this.details) {
                     Double requiredLine = det.requiredQuantity.get() == null ? 0.0 : det.requiredQuantity.get();
                     Double deliveredLine = det.scannedOutQuantity.get() != null && !shouldClear ? det.scannedOutQuantity.get() : 0.0;
                     Double shortageLine = det.scannedShortQuantity.get() != null && !shouldClear ? det.scannedShortQuantity.get() : 0.0;
                     // Both quantities are zeroed first, so a row with no share left ends with
                     // zeros rather than its old values.
                     if (requiredLine > deliveredLine + shortageLine) {
                        det.scannedOutQuantity.set(0.0);
                        det.scannedShortQuantity.set(0.0);
                        // Each row takes at most its required quantity. What is left passes to the
                        // next open row in list order.
                        if (shortageQty > 0.0) {
                           if (shortageQty > requiredLine) {
                              det.scannedShortQuantity.set(requiredLine);
                              shortageQty -= requiredLine;
                           } else {
                              det.scannedShortQuantity.set(shortageQty);
                              shortageQty = 0.0;
                           }
                        } else {
                           det.scannedShortQuantity.set(0.0);
                        }

                        if (deliveredQty > 0.0) {
                           // The delivered cap is the row's required quantity minus the short
                           // quantity just set on it.
                           if (deliveredQty > requiredLine - (det.scannedShortQuantity.<Double>get() == null ? 0.0 : det.scannedShortQuantity.<Double>get())) {
                              det.scannedOutQuantity
                                 .set(requiredLine - (det.scannedShortQuantity.<Double>get() == null ? 0.0 : det.scannedShortQuantity.<Double>get()));
                              deliveredQty -= requiredLine - (det.scannedShortQuantity.<Double>get() == null ? 0.0 : det.scannedShortQuantity.<Double>get());
                           } else {
                              det.scannedOutQuantity.set(deliveredQty);
                              deliveredQty = 0.0;
                           }
                        } else {
                           det.scannedOutQuantity.set(0.0);
                        }
                     }

                     // The reason is written on every row in details, including rows that kept
                     // their saved quantities.
                     if (QuantityEntryScreen.this.isShortage) {
                        det.shortageReason.set(reason);
                     }

                     // Values are read back after the refill, so complete rows left untouched are
                     // judged by their saved quantities.
                     Double newRequired = det.requiredQuantity.get() == null ? 0.0 : det.requiredQuantity.get();
                     Double newDelivered = det.scannedOutQuantity.get() == null ? 0.0 : det.scannedOutQuantity.get();
                     Double newShort = det.scannedShortQuantity.get() == null ? 0.0 : det.scannedShortQuantity.get();
                     // A row is marked scanned out only when delivered plus short matches its
                     // required quantity, as judged by Objects.equals. Otherwise the flag is
                     // reset to false.
                     if (Objects.equals(newRequired, newDelivered + newShort)) {
                        det.scannedOut.set(true);
                     } else {
                        det.scannedOut.set(false);
                     }

                     // A failed save is reported and the loop goes on with the next row, so some
                     // rows can be saved while others are not.
                     try {
                        AppBootstrap.getDatabase().save(det);
                     } catch (QueryException saveError) {
                        Dialogs.showMessage("Deliveries", "Failed to save the trip details: " + saveError.getMessage());
                     }
                  }

                  // The recheck selects every detail row of the trip line, of all types and items,
                  // so the line counts as complete only when all of them are scanned out.
                  QueryBuilder recheckQuery = new QueryBuilder(
                     StatementType.SELECT, TripDetails.class
                  );
                  recheckQuery.addCondition(
                     TripDetails.class, "tripId", ComparisonOperator.EQUALS, QuantityEntryScreen.this.tripLine.tripId.get()
                  );
                  recheckQuery.addCondition(
                     TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, QuantityEntryScreen.this.tripLine.lineNumber.get()
                  );
                  // From here on, details holds the rows of the whole line rather than this item's
                  // rows.
                  QuantityEntryScreen.this.details = null;

                  // If this select fails, the line is left as it was and the screen goes back.
                  try {
                     QuantityEntryScreen.this.details = AppBootstrap.getDatabase().select(recheckQuery, TripDetails.class);
                  } catch (WrappedException recheckError) {
                     Dialogs.showMessage("Deliveries", "Failed to load the trip details: " + recheckError.getMessage());
                     QuantityEntryScreen.this.goHome();
                     return;
                  }

                  // Starts true, so an empty result also marks the line completed.
                  boolean lineComplete = true;

                  for (TripDetails line : QuantityEntryScreen.this.details) {
                     if (line.scannedOut.<Boolean>get() == null || !line.scannedOut.<Boolean>get()) {
                        lineComplete = false;
                        break;
                     }
                  }

                  // The flag is only ever set to true here. A failed save is ignored and the
                  // screen still goes back.
                  if (lineComplete) {
                     QuantityEntryScreen.this.tripLine.deliveryCompleted.set(true);

                     try {
                        AppBootstrap.getDatabase().save(QuantityEntryScreen.this.tripLine);
                     } catch (QueryException ignored) {
                     }
                  }

                  // goHome follows every completed save, so the totals in this screen are not used
                  // again after it.
                  QuantityEntryScreen.this.goHome();
               }
            } else {
               Dialogs.showMessage("Entered Quantity", "Please enter the quantity.");
            }
         }
      });
      // Back leaves without saving anything that was entered.
      Button backButton = new Button("Back");
      backButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent event) {
            QuantityEntryScreen.this.goHome();
         }
      });
      topContainer.add(quantityField);
      Container buttonsContainer = new Container(new BoxLayout(BoxLayout.Y_AXIS));
      buttonsContainer.add(okButton);
      buttonsContainer.add(backButton);
      this.setLayout(new BorderLayout());
      this.add("Center", topContainer);
      this.add("South", buttonsContainer);
   }

   /**
    * Constructs the next screen for the detail type: collections, or for deliveries the shortage
    * screen or the delivery screen depending on isShortage. Any other type matches no case, so
    * nothing is constructed.
    */
   @Override
   public void goHome() {
      switch (this.detailType) {
         case "Collections":
            new CollectionsForm(this.tripLine);
            break;
         case "Deliveries":
            if (this.isShortage) {
               new ShortageScreen(this.tripLine, "Short Deliveries");
            } else {
               new DeliveryScreen(this.tripLine);
            }
      }
   }
}
