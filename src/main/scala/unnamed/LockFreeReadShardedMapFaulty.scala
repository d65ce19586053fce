package unnamed

import java.util.concurrent.atomic._

import ox.cads.collection._

import scala.reflect.ClassTag

class LockFreeReadShardedMapFaulty[A: ClassTag, B: ClassTag](shards: Int, initSize: Int) extends HashMap[A, B] {

  def this() = this(256, 16)
  
  class Shard(val keys: Array[A], val data: AtomicReferenceArray[B], val hashes: Array[Int]) {
    def this() = this(new Array[A](initSize), new AtomicReferenceArray[B](initSize), new Array[Int](initSize))
  }

  // initSize must be a power of 2.  Each shard's keys, data and hashes start with this size.
  // If size is changed, we create a new array rather than copying the old one.
  var s = initSize
  while(s > 2){    
    assert(s%2 == 0)
    s = s/2
  }
  
  // shards must be a power of 2; logShards = log2(shards)
  var logShards = 0;
  s = shards
  while(s > 1){    
    assert(s%2 == 0)
    s = s/2
    logShards += 1;
  }
  
  val shardShift = 32 - logShards
  private val state = new AtomicReferenceArray[Shard](shards)
  for (i <- 0 until shards) state.set(i, new Shard())
  
  /**
   * Bits 31 and 30 of a stored hash are flags and the low 30 bits are the hash part, so a full or
   * deleted cell is never 0 (Empty).
   */
  private val HashMask = 0x3fffffff
  private val StoreMask = 0x80000000            
  private val DelMask = 0x40000000
             
  private val Empty = 0

  // states of array cells. 
  @inline private def full(h: Int) = h&HashMask | StoreMask
  // h refers to a valid entry
  @inline private def filled(h: Int) = (h&StoreMask) == StoreMask 
  // marks the entry with hash h as deleted
  @inline private def delete(h: Int) = h&HashMask | DelMask  
  // h refers to a deleted entry
  @inline private def deleted(h: Int) = (h&DelMask) == DelMask
  @inline private def hashPart(h: Int): Int = h & HashMask
  
  private def findPlace(ks: Array[A], hs: Array[Int], k: A, h: Int): Int = {  
    val size = ks.length
    val mask = size-1
    var i = h&mask
    val h1 = hashPart(h)     
    //invariant h1 = hashPart(h) &&  mask is correct
    while (hs(i) != Empty &&  
               (hashPart(hs(i)) != h1 || ks(i)!=k)){  i=(i+1)&mask }
    i
  }
    
  private def getState(sh: Int) = state.get(sh)
  
  private def setState(i : Int, shard : Shard) : Unit = state.set(i, shard)
  
  
  override def getOrElse(key: A, default: => B): B = {  
    val h = hash(key)
    // The top logShards bits of the hash pick the shard; with 256 shards, shardShift is 24, so h
    // >>> 24 is in 0 to 255.
    val sh = h >>> shardShift  
    val myState = getState(sh)
    val ks = myState.keys
    val hs = myState.hashes
    val size = ks.length
    val mask = size-1
    val h1 = hashPart(h)
    // The low bits pick the start slot; mask = size-1 works only because each shard size is a
    // power of 2.
    var i = h&mask
    var found = false
    
    while(hs(i) != Empty && !found){
      found = (hashPart(hs(i)) == h1 && ks(i)==key)
      
      if(!found){
        i=(i+1)&mask    
      }  
    }

    if (found) {
      val hh = hs(i)
      // The probe matched on key and hash part, so the stored word is either full(h) or delete(h).
      if (hh == full(h)){ 
          myState.data.get(i)
          }
      else{ assert(hh == delete(h)); default }
    }
    else default
  }
 //-------------------------------------------------------------------------------------------------------- 
  override def getOrElseUpdate(key: A, op: => B): B = {
    val h = hash(key)
    val sh = h >>> shardShift  
    var d = null.asInstanceOf[B]
    
    var myState = getState(sh)
    // Unpack shared state
    var ks = myState.keys; 
    var hs = myState.hashes
    var size = ks.length; 
    var mask = size-1
    var h1 = hashPart(h)    

    var i = h&mask
    
    var found = false    
    while(hs(i) != Empty && !found){
      found = (hashPart(hs(i)) == h1 && ks(i)==key)
      if(!found){i=(i+1)&mask   } 
    }

    // A live entry is returned without taking the lock; only a miss or a deleted entry goes on to
    // lock the shard.
    if (found && hs(i)==full(h) ) { d = myState.data.get(i); }
    else locks(sh).synchronized {
      // Resize if the shard is full, otherwise check that no other thread has resized it.
      if (numEntries(sh) >= threshold(sh)) { 
        resize(sh);
                     
        // The recursive call reads the new shard that resize installed.
        d = getOrElseUpdate(key, op)
      }  else if (state.get(sh)!=myState) { 
         // some other thread has resized state.  We try again
         d = getOrElseUpdate(key, op)       
      }else{
        
        // re-find place
        found= false
        // This resumes at i, because the cells passed over so far held other keys.
        while(hs(i) != Empty && !found){
          found = (hashPart(hs(i)) == h1 && ks(i)==key)
          if(!found){i=(i+1)&mask   } 
        }
        
        if (found){
          val hh = hs(i)
          if (hh == full(h)) d = myState.data.get(i)
          else {
            assert(hh == delete(h))
            d = op
            myState.data.set(i, d)
            hs(i) = full(h)
        }
        } else{
          // The hash cell is written last, so the slot is marked full only after its key and data
          // are set.
          ks(i) = key // If hs(i)==Empty, need to install new key.
          d = op
          myState.data.set(i, d)
          hs(i) = full(h)
          numEntries(sh) += 1
        }        
      }
    }
    d
  }
 //--------------------------------------------------------------------------------------------------------     

  override def update(key: A, datum: B): Unit = { 
    val h = hash(key)
    val sh = h >>> shardShift   
    locks(sh).synchronized {   
      // First check that we don't need a bigger table
      if (numEntries(sh) >= threshold(sh)) resize(sh)       
      val myState = getState(sh)
      val ks = myState.keys
      val hs = myState.hashes
      val i = findPlace(ks, hs, key, h)
      if (hs(i) == Empty || deleted(hs(i))) {
        hs(i) = full(h)
        ks(i) = key
        myState.data.set(i, datum)
        numEntries(sh) += 1
      }else {
        myState.data.set(i, datum) 
      }
    }
  }

  
  override def delete(key: A): Unit = {
    val h = hash(key)
    val sh = h >>> shardShift 
    
    locks(sh).synchronized {   
      val myState = getState(sh)
      val ks = myState.keys
      val hs = myState.hashes
      val i = findPlace(ks, hs, key, h)
      if (hs(i) != Empty) {
        assert(ks(i) == key ) 
        // The key and hash part stay in place, so probes for other keys keep going past this cell.
        hs(i) = delete(h)
      }
      // Note: we do not ever decrease numEntries or resize.
    }
  }
 
  def clear = {
    for (i <- 0 until shards) {
      setState(i, new Shard()); 
      numEntries(i) = 0;
      threshold(i)=initThresh
    }
  }
    
  private val locks = Array.fill(shards)(new Object())
  
  private val numEntries = new Array[Int](shards)
  // 1000 * the load factor of the hashtable
  private val maxLoadFactor = 600
  
  // we resize the hashTable if the number of entries in the hashTable exceeds
  // threshold
  val initThresh = initSize*maxLoadFactor/1000
  private val threshold = Array.fill(shards)(initThresh)
  
  
  
  private def resize(sh : Int) = { 
    val myState = getState(sh)
    val ks = myState.keys; val ds = myState.data; val hs = myState.hashes
    val size = ks.length
    val newSize = size*2
    // initialise new arrays
    val newKs = new Array[A](newSize); 
    val newDs = new AtomicReferenceArray[B](newSize); 
    val newHs = new Array[Int](newSize)
    var count = 0
    // Copy pointers to new array
    var i = 0
    while (i < size) {
      // copy entry iff it is full
      val h = hs(i)
      if (filled(h)){       
        val d = ds.get(i)        
        // Cells whose data is null are not copied.
        if (d != null){
          val k = ks(i)
          // Since we are only changing size, the following is guaranteed to 
          // find a position.
          val j = findPlace(newKs, newHs, k, h)
          // The stored word is copied as it is, so the full flag is kept.
          newKs(j) = k; newDs.set(j, d); newHs(j) = h
          count += 1
        }
      }
      i += 1
    }
    val newShard = new Shard(newKs, newDs, newHs)
    setState(sh, newShard);
    
    // The threshold doubles along with the shard size, which keeps the load limit near 0.6.
    threshold(sh) = threshold(sh)*2
    // Deleted entries are not copied, so the count includes live entries only.
    numEntries(sh) = count 
    
  }
  
}
