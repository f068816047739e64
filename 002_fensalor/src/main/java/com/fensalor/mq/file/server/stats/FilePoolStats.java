/*
 * Tracks two range statistics for the file pool, a count of files and an amount of pool space, and
 * exposes them both through the J2EE Stats interface and through typed accessors. Each accessor
 * and mutator locks only the statistic object it touches, so work on one range never waits on the
 * other. The add and remove methods that take a long pool-space amount pass it to the underlying
 * statistic in int-sized pieces.
 */
package com.fensalor.mq.file.server.stats;

import com.fensalor.management.statistics.RangeStatisticImpl;

import java.io.Serializable;

import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;

public class FilePoolStats implements Stats,Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 记录下来正在处理的文件数量
     */
    private RangeStatisticImpl fileRange = new RangeStatisticImpl("FileRange", "", "Number of files in the file pool");
    
    private RangeStatisticImpl poolSpaceRange= new RangeStatisticImpl("PoolSpaceRange", "", "Space of the file pool");

    
    
    /**
     * Fixed array shared by the three Stats methods; its order is the order in which
     * getStatisticNames and getStatistics report entries.
     */
    private Statistic[] statistics = new Statistic[]{
            fileRange,
            poolSpaceRange
    };
    
    
    
    @Override
    public String[] getStatisticNames() {
        String[] statisticNames = new String[statistics.length];
        for (int i = 0; i < statisticNames.length; i++) {
            statisticNames[i] = statistics[i].getName();
        }
        
        return statisticNames;
    }

    @Override
    public Statistic[] getStatistics() {
        // Returns a copy of the array, so callers cannot reorder or replace the internal entries,
        // though the statistic objects inside are the same live instances.
        return statistics.clone();
    }

    @Override
    public Statistic getStatistic(String name) {
        // Linear scan comparing against each statistic's own getName(); an unknown name yields
        // null, and a null name throws NullPointerException from name.equals.
        for (int i = 0; i < statistics.length; i++) {
            if (name.equals(statistics[i].getName())) {
                return statistics[i];
            }
        }
        return null;
    }


    public RangeStatistic getFileRange() {
        synchronized(fileRange){
            // Hands out the live statistic object itself rather than a snapshot, so it reflects
            // later updates.
            return (RangeStatistic) fileRange;
        }
    }

    public long getFileRangeCurrent(){
        synchronized(fileRange){
            return fileRange.getCurrent();
        }
    }  

    public long getFileRangeMax(){
        synchronized(fileRange){
            return fileRange.getHighWaterMark();
        }
    }
    
    
    public long getFileRangeMix(){
        synchronized(fileRange){
            return fileRange.getLowWaterMark();
        }
    }
    
    
    public void setFileRange(long current){
        synchronized(fileRange){
            fileRange.set(current);
        }
    }    
    
    public void addFileRange(){
        synchronized(fileRange){
            fileRange.add();
        }
    }

    
    public void addFileRange(int top){
        synchronized(fileRange){
            fileRange.add(top);
        }
    }    
    
    public void removeFileRange(){
        synchronized(fileRange){
            fileRange.remove();
        }
        
    }

    public void removeFileRange(int top){
        synchronized(fileRange){
            fileRange.remove(top);
        }
    }  
 
    
    public RangeStatistic getPoolSpaceRange() {
    
        synchronized(poolSpaceRange){   
            return (RangeStatistic) poolSpaceRange;
        }
    }

    public long getPoolSpaceRangeCurrent(){
        synchronized(poolSpaceRange){
            return poolSpaceRange.getCurrent();
        }
    }  

    public long getPoolSpaceRangeMin(){
        synchronized(poolSpaceRange){
            return poolSpaceRange.getLowWaterMark();
        }
    }    
    
    public long getPoolSpaceRangeMax(){
        synchronized(poolSpaceRange){
            return poolSpaceRange.getHighWaterMark();
        }
    }
    
    public void setPoolSpaceRange(long current){
        synchronized(poolSpaceRange){
            poolSpaceRange.set(current);
        }
    }    
    
    /**
     * 超过 int 上限时分批累加文件池的空间
     */
    public void addPoolSpaceRange(long top){
        synchronized(poolSpaceRange){
            // An int argument cannot carry more than Integer.MAX_VALUE, so larger amounts are
            // split: for top = 5,000,000,000, loop = 2 and less = 705,032,706, giving two adds of
            // 2,147,483,647 plus one of 705,032,706, which sum back to top.
            if(top>Integer.MAX_VALUE){
                long loop = top/((long)Integer.MAX_VALUE);
                int less = Integer.valueOf((int) (top % Integer.MAX_VALUE));
                for(int i = 0; i < loop ;i++){
                    poolSpaceRange.add(Integer.MAX_VALUE);
                }
                poolSpaceRange.add(less);
                return;
            }
            // Values up to Integer.MAX_VALUE, including zero and negatives, fit an int and go
            // through in a single add.
            poolSpaceRange.add(Integer.valueOf((int)top));
        }
    }    
    
    public void addPoolSpaceRange(){
        synchronized(poolSpaceRange){
            poolSpaceRange.add();    
        }
    }

    public void removePoolSpaceRange(){
        synchronized(poolSpaceRange){
            poolSpaceRange.remove();
        }
    }  
    
    public void removePoolSpaceRange(long top){
        synchronized(poolSpaceRange){
            // Mirrors addPoolSpaceRange: amounts above Integer.MAX_VALUE are removed as whole
            // Integer.MAX_VALUE pieces followed by the remainder, all under one lock so the
            // synchronized getters never observe a partial removal.
            if(top>Integer.MAX_VALUE){
                long loop = top/((long)Integer.MAX_VALUE);
                int less = Integer.valueOf((int) (top % Integer.MAX_VALUE));
                for(int i = 0; i < loop ;i++){
                    poolSpaceRange.remove(Integer.MAX_VALUE);
                }
                poolSpaceRange.remove(less);
                return;
            }
            poolSpaceRange.remove(Integer.valueOf((int)top));
        }
    }     
    
}
