import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * This class extends <code>TableStat</code> for FS volume stats. 
 */
public class TfsvolTable extends TableStat
{
  /* 
   * The stats map for the table.  Note that it maps <code>String</code> to 
   * <code>Stat[]</code>.  The keys of the map are the names of the volume 
   * FS:VOL pairs.  The values are arrays of stats - there is one stat in the 
   * array for each statistic field in the input table.
   */

   static boolean DEBUG = Global.DEBUG;

  /** 
   * The heading of the FS name column. 
   */
  private static final String FS_NAME_TITLE = "FS name";

  /**
   * Indicates whether each row that has this element should really only be
   * added if one of the stat fields changed.  For the fsvol table, a row
   * without at least one changed field will be removed from the table.
   */
  private static boolean CHECK_ZERO = true;

  /**
   * Indexes of the min, avg and max entries.
   */
  private static final int MIN=0;
  private static final int AVG=1;
  private static final int MAX=2;

  /**
   * Creates an empty <code>TfsvolTable</code> with the specified name.
   *
   * @param title the name of the summary table.
   * @param length the default length of the columns in the table.
   * @param opts The display options for the table. 
   * @param resolver the <code>ObjectResolver</code> for resolving object tags.
   * @param summaryPrintable flag indicating whether statistics should appear
   *                         in the summary table.
   * @param fetchCount the number of times we fetch the sample.
   */
  public TfsvolTable(String title, int length, Options opts,
                    ObjectResolver resolver, boolean summaryPrintable,
                    int fetchCount)
    throws StatsException
  {
    super(title,length,opts,resolver,summaryPrintable,fetchCount);
    // The fs/vol and vol maps are filled before any update, because title and value building later
    // look names up through the resolver.
    resolver.populateFsVolMaps();
    resolver.populateVolMaps();
  }

  /**
   * @see TableStat#invalidate
   */
  public void invalidate()
  {
    for (Iterator i = stats.values().iterator(); i.hasNext();)
    {
      // This local array shadows the stats map field inside the loop.
      Stat[] stats = (Stat[])i.next();
      for (int s=0; s<stats.length; s++)
      {
	stats[s].invalidate();
      }
    }
  }

  /**
   * @see TableStat#update 
   */
  public void update(List<String> objects, long now, boolean haveVal)
    throws StatsException 
  {
    long st = 0;
    if (DEBUG) st = System.currentTimeMillis();
    Stat.BasicStat[] values = null;
    // get a list of element keys so we can determine if we expired any
    List expiredKeys = new ArrayList(stats.keySet());
    // In csv mode, keys held only in newStats also count as expired when they are missing from
    // this sample.
    if (csvMode)
       expiredKeys.addAll(newStats.keySet());
    // only update when there are stats
    if (!statsList.isEmpty())
    {
      // clear the updated list, adding the FS:VOL tags for the stats we
      // actually get
      updated.clear();

      if (DEBUG) Global.err.println ("objects size: "+objects.size());

      // handle each row of values (parse a list of lines)
      for (Iterator i=objects.iterator(); i.hasNext(); values=null)
      {
        String[] data=getValuesArray((String)i.next());
         // get the values for the element
        if (!csvMode)
        {
           if (stats.containsKey(data[0]))
           {
              values=(Stat.BasicStat[])stats.get(data[0]);
           }
           else
           {
              // make a new basicstat with the right types
              values=new Stat.BasicStat[statsList.size()];
              // The array passed in has exactly statsList.size() slots, so toArray fills it and
              // returns it. The entries are the shared templates, and they are cloned below so
              // each key updates its own stats while the templates stay untouched.
              Stat.BasicStat[] newStats=
                statsList.toArray(values);
              
              // store the new values in the map
              values = new Stat.BasicStat[newStats.length];
              for (int bs=0; bs<newStats.length; bs++) {
                 values[bs] = (Stat.BasicStat)newStats[bs].clone();
              }
              stats.put(data[0],values);
           }
        } else {
           // On the first csv sample every row goes straight into stats. This happens even for a
           // key already present, whose stats are replaced by fresh clones. getTitles then makes
           // the heading line from these keys.
           if (initialUpdate) {
                 // make a new basicstat with the right types
                 values=new Stat.BasicStat[statsList.size()];
                 Stat.BasicStat[] newStats=
                 statsList.toArray(values);
                   
                 // store the new values in the map
                 values = new Stat.BasicStat[newStats.length];
                 for (int bs=0; bs<newStats.length; bs++) {
                    values[bs] = (Stat.BasicStat)newStats[bs].clone();
                 }
                 stats.put(data[0],values);
              } else {
              // there are two maps 
                if (stats.containsKey(data[0])) {
                    values=(Stat.BasicStat[])stats.get(data[0]);
                } else // maybe in the new stats map
                if (newStats.containsKey(data[0])) {
                    values=(Stat.BasicStat[])newStats.get(data[0]);
                } else { // not in either, so it's new then
              // make a new basicstat with the right types
                   values=new Stat.BasicStat[statsList.size()];
                   Stat.BasicStat[] templates=
                     statsList.toArray(values);
                   
                // store the new values in the map
                   values = new Stat.BasicStat[templates.length];
                   for (int bs=0; bs<templates.length; bs++) {
                       values[bs] = (Stat.BasicStat)templates[bs].clone();
                   }
                   // After the first csv sample, new keys go only to newStats and not to stats.
                   // getTitles and getValues walk stats, so these rows come out only through
                   // newSetElementMap and the titles appended below.
                   newStats.put(data[0],values);
              // add to result map
              // need a special newSetElementMap as well
                 if (DMStatCollector.newSetElementMap.containsKey(data[0])) {
                     // A key already in newSetElementMap is stored under the key plus the bumped
                     // counter. For example, key "abc" with the counter going to 3 becomes "abc3",
                     // so the earlier entry is kept.
                     DMStatCollector.counter++;
              // make sure unique key for subsequent elements
                     String newKey = data[0] + DMStatCollector.counter;
                     DMStatCollector.newSetElementMap.put(newKey,values);
                 } else 
                     DMStatCollector.newSetElementMap.put(data[0],values);
                 String newElementTitles = getNewElementTitles(data[0]);
                 OutputFormatter.monitorTitles.append(newElementTitles);
                 OutputFormatter.summaryTitles.append(newElementTitles);
              // this is so on the next fetch we will pick up the titles 
              // reprinted above
                 OutputFormatter.reprintTitles = true;
               }
            }
        }
        // mark that this element showed up
        updated.add(data[0]);
        // remove from the expired list
        expiredKeys.remove(data[0]);
        if (dataMode == OutputFormatter.RAW)
        {
          // CHECK_ZERO is static and is never set back to true, so once any table sees dataMode 3,
          // every later update of every TfsvolTable keeps rows whose stats did not change.
          CHECK_ZERO = false;
        }
        // update the stats
        // flag to indicate all values were NaN
        boolean allNaN = true;
        // flag to indicate any values get updated
        boolean changed = false;
        for (int s=0; s<values.length; s++)
        {
          // Field 0 of a row is the key and fields 1..n feed the n stats in statsList order, so
          // each row needs at least values.length+1 fields.
          values[s].update(data[s+1], now, haveVal);
          // if it's still set  and the current value is not NaN (which
          // means it was not blank), then it is not all NaN
          if (allNaN && !Double.isNaN(values[s].getValue()))
          {
            allNaN = false;
          }     
          // if it's changed, no need to test further, just add
          if (CHECK_ZERO && !changed && 
              values[s].hasChanged()) changed = true;
        }
        // if all NaN and not the initial update, then remove from the
        // updated list

        if (!initialUpdate && ( allNaN )) updated.remove(data[0]);
  
        // if we are only adding rows where the stats have changed, and there
        // were not changes, then remove the volume name from the updated
        // list.
        if (CHECK_ZERO && !changed) updated.remove(data[0]);
      }
      // go through the list of elements which are no longer there and invalidate
      // their stats
      for (Iterator i=expiredKeys.iterator(); i.hasNext();)
      {
        values=null;
        String key=(String)i.next();
        // On the second csv sample an expired key is dropped from stats instead of being
        // invalidated, so its columns leave later titles and values. A key found only in newStats
        // is left where it is.
        if (csvMode && isSecondSampleUpdate) {
           stats.remove(key);
        } else {
           if (stats.get(key) != null) {
              values=(Stat.BasicStat[])stats.get(key);
           } else if (newStats.get(key) != null) {
              values=(Stat.BasicStat[])newStats.get(key);
           }
           // Every expired key was copied from stats or newStats at the top of this method, and
           // neither map loses keys before this point, so one of them holds it here.
           for (int s=0; s<values.length; s++)
             values[s].invalidate();
        }
      }
    }
    
    // This runs on every call, even when statsList is empty. initialUpdate ends after the first
    // call, and isSecondSampleUpdate is true for exactly the next call in csv mode, unless
    // dataMode is 3.
    if (initialUpdate) {
       initialUpdate = false;
       // For csvMode check for new stats on the second sample unless dataMode is 3
       if (csvMode && dataMode != OutputFormatter.RAW )
          isSecondSampleUpdate = true;
    } else 
    if (isSecondSampleUpdate) {
       isSecondSampleUpdate = false;
    }
    
    if (DEBUG) 
      Global.err.println ("tfsvol update took: "+ (System.currentTimeMillis() - st));
  }

  /**
   * This method will create short titles for the new element to be added to
   * the titlesTable and summaryTable
   * @param key the element/key to be added to the maps.
   */
  private String getNewElementTitles(String key)
  {
     StringBuffer newElementTitles = new StringBuffer();
     long st = 0;
     if (DEBUG) st = System.currentTimeMillis();

     // get the list of titles so we don't create it over and over again
     String[] statsTitles = new String[statsList.size()];
     for (int s=0; s<statsList.size(); s++)
     {
        Stat.BasicStat st1 = (Stat.BasicStat)statsList.get(s);
        statsTitles[s] = st1.getTitle();
     }
     // this stringBuffer will contain the type of data we are 
     // trying to display
     StringBuffer str = new StringBuffer();
     // keep track of the stat name offset so we can delete just the stat name
     // instead of possibly having to render the entire object+stat text
     // get the title and put it in the string buffer
     str.append(title);
     str.append(' ');
     int statOffset = title.length()+1;

     int newOffset = 0;
     // add the volume name
     String volFsName = resolver.getVolFsName(DMStatCollector.removeAndEscapeQuotes(key)); 
     // str holds "title volFsName ". For example, a title of length 6 gives statOffset 7, and a
     // volFsName of length 8 then gives newOffset 16. Each stat title is appended at 16 and
     // trimmed back to 16.
     newOffset = statOffset + volFsName.length() + 1;
     str.append(volFsName);
     str.append(' ');
     // leading separator before the new titles
     newElementTitles.append(",");

     // create the titles for this object and add to the stringbuffer
     for (int s=0; s<statsTitles.length; s++)
     {
        str.append(statsTitles[s]);
        StringBuffer quotedTitle = new StringBuffer();
        OutputFormatter.quoteCSV (quotedTitle, str.toString());
        newElementTitles.append(quotedTitle.toString());
        if (s+1 < statsTitles.length)
           newElementTitles.append(",");
        // get rid of the title we just added so we can add a new one
        str.delete(newOffset,str.length());
     }
     str.delete(statOffset,str.length());

     if (DEBUG) Global.err.println ("csvMode (tfsvoltable) make titles took: "+ 
        (System.currentTimeMillis() - st));

     return newElementTitles.toString();
  }
     
  /**
   * @see TableStat#getTitles 
   */
  public List<String> getTitles()
  {
    List headings=new ArrayList();

    // csv headings follow the iteration order of stats.keySet(), one per key per stat. getValues
    // walks the same map in the same way, so headings and values line up only while stats is not
    // changed between the two calls.
    if (csvMode) {
        long st = 0;
        if (DEBUG) st = System.currentTimeMillis();

        String[] statsTitles = new String[statsList.size()];
        for (int s=0; s<statsList.size(); s++) {
           Stat.BasicStat st1 = (Stat.BasicStat)statsList.get(s);
           statsTitles[s] = st1.getTitle();
        }
        StringBuffer str = new StringBuffer();
        str.append(title);
        str.append(' ');
        int statOffset = title.length()+1;
        int newOffset = 0;

        // get the keys to the objects/titles and iterate over them.
        for (Iterator i=stats.keySet().iterator(); i.hasNext();)
        {
           // add the volume name
           String volFsName = resolver.getVolFsName(DMStatCollector.removeAndEscapeQuotes((String)i.next()));
           newOffset = statOffset + volFsName.length() + 1;
           str.append(volFsName);
           str.append(' ');
     
           for (int s=0; s<statsTitles.length; s++) {
              str.append(statsTitles[s]);
              headings.add(str.toString());
              str.delete(newOffset,str.length());
           }
           str.delete(statOffset,str.length());
        }
        if (DEBUG) Global.err.println ("csvMode (tfsvoltable) make titles took: "+ 
            (System.currentTimeMillis() - st));

    
    } else {
       // add the headers for the object and created data id
       headings.add(FS_NAME_TITLE);
       headings.add(title);     
       // add the headers for the stat parts
       for (Iterator i=statsList.iterator(); i.hasNext(); )
       {
         headings.add(((Stat.BasicStat)i.next()).getTitle());
       }
    }
    return headings;
  }

  
  /**
   * @see TableStat#getLengths
   */
  public List<Integer> getLengths()
  {
    List lengths;
 
    if (!csvMode) {
       lengths=new ArrayList(statsList.size()+2);
       
       // add the length of the vol:fs key portion
       lengths.add(0,new Integer(length));
       // add the length of the volume name column
       lengths.add(1,new Integer(length));
       // add the other stats lengths
       for (int i=0; i<statsList.size(); i++)
       {
         lengths.add(i+2,new Integer(((Stat.BasicStat)statsList.get(i)).getLength()));
       }
    } else {
       // empty list as initial size if csvMode 
       lengths=new ArrayList();
    }
    
    return lengths;
  }

  /**
   * @see TableStat#getValues
   */
  public List<List> getValues()
  {
     List vals;
     List subrowVals=null;
     Collection vals1=null;
     Stat.BasicStat[] values = null;


     if (csvMode) {
        vals=new ArrayList(stats.size());
        for (Iterator i=stats.entrySet().iterator(); i.hasNext();) {
            Map.Entry me=(Map.Entry)i.next();
            values=(Stat.BasicStat[])me.getValue();
      
             // add the data elements
             subrowVals=new ArrayList();
             // non-numeric values are added as strings, the rest as doubles
             for (int s=0; s<values.length; s++) {
                // A SingleStat with a non-numeric value is output as an escaped string. Every
                // other stat is output as a Double.
                if ((values[s] instanceof SingleStat) && (((SingleStat)values[s]).nonNumericValue != null)) 
                  subrowVals.add(DMStatCollector.removeAndEscapeQuotes(((SingleStat)values[s]).getnonNumericValue()));
                else 
                subrowVals.add(new Double(values[s].getValue()));
           }
           // add this line to the vals list
           vals.add(subrowVals);
        }
    } else {
        if (opts.isSorted())
        {
          // A TreeSet keeps only one of any elements its comparator treats as equal.
          vals1=new TreeSet(opts.getComparator());
        }
        else
        {
          vals1=new ArrayList(stats.keySet().size());
        }

        // In non-csv mode only rows marked updated in the last update are listed. In csv mode
        // every key in stats is output, including invalidated ones.
        for (Iterator i=updated.iterator(); i.hasNext();)
        {
           // get the key
           String key=(String)i.next();
           values=(Stat.BasicStat[])stats.get(key);
           TiebreakerList element = new TiebreakerList(key,values.length+1);
            
            String cleanKey = DMStatCollector.removeAndEscapeQuotes(key);
         
            // get the fsVol pairs for the additional column
            element.add(resolver.getVolFsName(cleanKey));
            element.add(resolver.getVolName(cleanKey));

            // non-numeric values are added as strings, the rest as doubles
            for (int s=0; s<values.length; s++) {
                 if ((values[s] instanceof SingleStat) && (((SingleStat)values[s]).nonNumericValue != null)) {
                    element.add(DMStatCollector.removeAndEscapeQuotes(((SingleStat)values[s]).getnonNumericValue()));
                 } else  {
                    element.add(new Double(values[s].getValue()));
                 }
           }
           // add this line to the vals list
           vals1.add(element);
        }
        
        // The row limit applies only to sorted output. A limit of zero or less keeps every row.
        if (opts.isSorted() && opts.getNumRows() > 0) {
            vals = new ArrayList(opts.getNumRows());
            Iterator iter = vals1.iterator();
            for (int i=0; i<opts.getNumRows() && iter.hasNext(); i++) 
                   vals.add(iter.next());
        }
        else
           vals = new ArrayList(vals1);
     }
     return vals;
  }

  /**
   * @see TableStat#getSummary
   */
  public List<List<Double>[]> getSummary()
  {
    // the summary rows
    List vals=new ArrayList(stats.size());

    // one sorted set each for min, avg and max
    TreeSet[] minMaxAvgSorted = { new TreeSet(opts.getComparator()),
                                  new TreeSet(opts.getComparator()),
                                  new TreeSet(opts.getComparator())
                                };

    for (Iterator i=stats.entrySet().iterator(); i.hasNext();)
    {
       Map.Entry me=(Map.Entry)i.next();
       String key=(String)me.getKey();
       Stat.BasicStat[] values=(Stat.BasicStat[])me.getValue();

      // build the 3 entries - one in each list
      int lsize=values.length+2;
      // Each list has room for the two name columns plus one value per stat. In csv mode the name
      // columns are not added.
      TiebreakerList[] tl = { new TiebreakerList(key,lsize),
                              new TiebreakerList(key,lsize),
                              new TiebreakerList(key,lsize)
                            };
      if (!csvMode) {
         String cleanKey = DMStatCollector.removeAndEscapeQuotes(key);
    
         // get the fsVol pairs for the additional column
         String fsVol = resolver.getVolFsName(cleanKey);
         tl[0].add(fsVol);
         tl[1].add(fsVol);
         tl[2].add(fsVol);
    
         // get the volume names for the additional column
         String vol = resolver.getVolName(cleanKey);
         tl[0].add(vol);
         tl[1].add(vol);
         tl[2].add(vol);
      }

      // add the data to each of the 3 entries
      for (int s=0; s<values.length; s++)
      {
        tl[MIN].add(new Double(values[s].getMin()));
        tl[AVG].add(new Double(values[s].getAvg()));
        tl[MAX].add(new Double(values[s].getMax()));
      }	
      // add the lists to the 3 sorted lists if they're to be sorted, or 
      // just to the unsorted summary list.
      if (opts.isTsSorted() && ! csvMode)  
      {
        minMaxAvgSorted[MIN].add(tl[MIN]);
        minMaxAvgSorted[AVG].add(tl[AVG]);
        minMaxAvgSorted[MAX].add(tl[MAX]);
      }
      else
      {
         vals.add(tl);
      }
    }

    // add all the entries to this vector of 3 entries in the correct order
    if (opts.isTsSorted() && ! csvMode)
    {	
      // Each row takes the i-th entry of three separately sorted sets, so a row's min, avg and max
      // lists may belong to different keys. Sorting each column by its own values is what the
      // summary shows.
      for (int i=0; i<stats.size(); i++)
      {
        List[] entry = { new ArrayList(),new ArrayList(),new ArrayList() };
        ArrayList t1=new ArrayList(minMaxAvgSorted[0]);
        ArrayList t2=new ArrayList(minMaxAvgSorted[1]);
        ArrayList t3=new ArrayList(minMaxAvgSorted[2]);
        entry[0]=(List)(t1.get(i));
        entry[1]=(List)(t2.get(i));
        entry[2]=(List)(t3.get(i));
        vals.add(entry);
      }
    }
    return vals;
  }


}
